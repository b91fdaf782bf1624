package app.dalnevia.sports;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's own counts, timings, errors, stream failures and crashes, kept in memory, saved to
 * prefs "elixrsports_telemetry" and sent to the app's server: a day's totals as "stats", events as
 * they happen as "live" and problem reports as "report" (POST {address}telemetry/{kind}).
 * The stores are changed only under the class lock.
 */
public abstract class Telemetry {

    /** Set once by App.onCreate; null until then, and in the stage and link processes. */
    public static volatile Context appContext;

    // key -> n
    public static JSONObject counts = new JSONObject();
    // "place: message" -> n
    public static JSONObject errors = new JSONObject();
    // scope -> {n, totalMs, maxMs}
    public static JSONObject times = new JSONObject();
    // newest first: {at, trace}
    public static JSONArray crashes = new JSONArray();
    // newest first: {at, source, sport, host, phase, why, ms}
    public static JSONArray failures = new JSONArray();
    // listings that failed or came back empty: {at, source, feeds, streams, bytes, ms, error}
    public static JSONArray diagnosticEvents = new JSONArray();
    // written by the update job
    public static JSONArray updateFailures = new JSONArray();
    // something changed since the stores were last saved
    public static volatile boolean dirty;
    public static volatile boolean testDevice;
    // per key: verified, then not
    public static final HashMap<String, int[]> verifiedSince = new HashMap<>();

    // events waiting for the "live" upload, oldest first
    public static JSONArray trail = new JSONArray();
    public static boolean sending, saveSoon;
    // not before this uptime: the next day's totals after a failed send
    public static long statsAfter;
    // each source's last listing: true when it came back with listings
    public static final HashMap<String, Boolean> sourceUp = new HashMap<>();

    public static SharedPreferences sp;
    public static ScheduledExecutorService worker;
    public static ExecutorService sender;
    public static String id;

    public static final long DAY = 86_400_000L;

    // ---------------------------------------------------------------- threads

    public static synchronized ScheduledExecutorService worker() {
        if (worker == null) worker = Executors.newSingleThreadScheduledExecutor(App.quiet("dalnevia-telemetry"));
        return worker;
    }

    public static synchronized ExecutorService sender() {
        if (sender == null) sender = Executors.newSingleThreadExecutor(App.quiet("dalnevia-telemetry-send"));
        return sender;
    }

    /** Runs the job on the one telemetry thread, after the saved stores are read. */
    public static void run(Runnable job) {
        worker().execute(() -> {
            load();
            try {
                job.run();
            } catch (RuntimeException e) {
                Log.w("DalneviaTelemetry", "job failed: " + e);
            }
        });
    }

    // ---------------------------------------------------------------- keeping

    public static void count(String key) {
        add(1L, key);
    }

    public static void add(long n, String key) {
        synchronized (Telemetry.class) {
            Qr.put(counts, key, counts.optLong(key) + n);
            dirty = true;
        }
        later();
    }

    public static void time(long ms, String key) {
        synchronized (Telemetry.class) {
            JSONObject stat = times.optJSONObject(key);
            if (stat == null) Qr.put(times, key, stat = new JSONObject());
            Qr.put(stat, "n", stat.optLong("n") + 1);
            Qr.put(stat, "totalMs", stat.optLong("totalMs") + ms);
            Qr.put(stat, "maxMs", Math.max(stat.optLong("maxMs"), ms));
            dirty = true;
        }
        later();
    }

    /** Whether live events are wanted: once App.onCreate has set the context (not in the stage and link processes). */
    public static boolean on() {
        return appContext != null;
    }

    /** A stream that let the viewer down; the report lists the newest. */
    public static void failure(Candidate c, String sport, String stage, String message, long ms, Object unused,
            Exception e, JSONObject fields) {
        FetchEvidence evidence = FetchEvidence.staged(e);
        String host = evidence != null ? evidence.host : c == null ? "unknown" : HttpDiagnostics.host(c.url);
        String why = scrub(200, message != null ? message : e == null ? "" : e.getClass().getSimpleName());
        JSONObject entry = Qr.of("at", System.currentTimeMillis(), "source", c == null ? "" : c.provider,
                "sport", sport, "host", host, "phase", stage, "why", why, "ms", ms);
        synchronized (Telemetry.class) {
            failures = first(entry, failures, 50);
            dirty = true;
        }
        later();
        if (on()) {
            JSONObject event = Qr.of("type", "failure", "at", entry.optLong("at"), "source", entry.optString("source"),
                    "sport", sport, "host", host, "phase", stage, "why", why, "ms", ms);
            withIdentity(event, fields);
            run(new Telemetry$$ExternalSyntheticLambda2(event, 1));
        }
    }

    /**
     * One read of a source. Returns true when a source that was answering now fails or comes back
     * empty, so the caller asks for the control file soon.
     */
    public static boolean listing(String source, int feeds, int streams, long bytes, long ms, String error) {
        boolean up = error == null && feeds > 0;
        Boolean was;
        synchronized (Telemetry.class) {
            was = sourceUp.put(source, up);
            if (!up) {
                JSONObject event = Qr.of("at", System.currentTimeMillis(), "source", source, "feeds", feeds,
                        "streams", streams, "bytes", bytes, "ms", ms);
                if (error != null) Qr.put(event, "error", scrub(300, error));
                diagnosticEvents.put(event);
                while (diagnosticEvents.length() > 100) diagnosticEvents.remove(0);
                dirty = true;
            }
        }
        if (error != null) synchronized (Telemetry.class) { new SyncUiTask(error, "source " + source, 16).run(); }
        later();
        return !up && Boolean.TRUE.equals(was);
    }

    public static void startupSound(JSONObject sound) {
        String outcome = sound.optString("outcome");
        count("sound." + outcome);
        synchronized (Recent.class) {
            JSONObject launch = Recent.launch;
            if (launch != null) {
                if (sound.optLong("processToPlayMs", -1) >= 0)
                    Recent.put(launch, "soundMs", sound.optLong("processToPlayMs"));
                // Played before the animation is ahead of the picture, after it behind.
                Object relative = sound.opt("playRelativeToAnimationMs");
                if (relative instanceof Number) {
                    long d = ((Number) relative).longValue();
                    if (d < 0) Recent.put(launch, "soundAhead", -d);
                    else if (d > 0) Recent.put(launch, "soundLate", d);
                }
                Recent.put(launch, "sound", outcome);
                Recent.dirty = true;
            }
        }
        if (on()) {
            JSONObject event = Qr.of("type", "sound", "at", System.currentTimeMillis());
            for (Iterator<String> it = sound.keys(); it.hasNext(); ) {
                String k = it.next();
                Qr.put(event, k, sound.opt(k));
            }
            run(new Telemetry$$ExternalSyntheticLambda2(event, 1));
        }
    }

    /** A web-page fix set changed state ("bad" when it was given up). */
    public static void web(String fixId, String state) {
        Recent.note("webfix", state + " " + fixId);
        if (on()) run(new Telemetry$$ExternalSyntheticLambda2(
                Qr.of("type", "web", "at", System.currentTimeMillis(), "fix", fixId, "state", state), 1));
    }

    /** The player screen opened. */
    public static void watching() {
        Recent.note("player", "opened");
    }

    /** Adds the playback's identity fields the event doesn't have yet. */
    public static void withIdentity(JSONObject event, JSONObject fields) {
        for (Iterator<String> it = fields == null ? null : fields.keys(); it != null && it.hasNext(); ) {
            String k = it.next();
            if (!event.has(k)) Qr.put(event, k, fields.opt(k));
        }
    }

    /** Adds what the app is running with to a live upload. */
    public static void context(JSONObject box) {
        String fixes = WebFix.inUse;
        Qr.put(box, "fixes", fixes == null ? "" : fixes.substring(0, Math.min(12, fixes.length())));
        Qr.put(box, "tier", Qr.get());
    }

    /** Text cleared of control characters (line breaks and tabs stay) and of addresses, at most max characters. */
    public static String scrub(int max, String s) {
        if (s == null) return "";
        String t = Diagnostics.PRIVATE.matcher(s.replaceAll("[\\p{Cntrl}&&[^\n\t]]", " ")).replaceAll("<hidden>");
        return t.length() > max ? t.substring(0, max) : t;
    }

    // ---------------------------------------------------------------- after a send

    /** What is left of each number once the sent ones are taken off; keys left at 0 or less go. */
    public static JSONObject minus(JSONObject now, JSONObject sent) {
        JSONObject out = new JSONObject();
        for (Iterator<String> it = now == null ? null : now.keys(); it != null && it.hasNext(); ) {
            String k = it.next();
            long left = now.optLong(k) - (sent == null ? 0 : sent.optLong(k));
            if (left > 0) Qr.put(out, k, left);
        }
        return out;
    }

    /** The entries newer than every sent one. */
    public static JSONArray newer(JSONArray now, JSONArray sent) {
        long last = Long.MIN_VALUE;
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject e = sent.optJSONObject(i);
            if (e != null) last = Math.max(last, e.optLong("at"));
        }
        JSONArray out = new JSONArray();
        for (int i = 0; now != null && i < now.length(); i++) {
            JSONObject e = now.optJSONObject(i);
            if (e != null && e.optLong("at") > last) out.put(e);
        }
        return out;
    }

    /** The entries that weren't sent. */
    public static JSONArray diagnosticUnsent(JSONArray now, JSONArray sent) {
        HashSet<String> gone = new HashSet<>();
        for (int i = 0; sent != null && i < sent.length(); i++) gone.add(String.valueOf(sent.opt(i)));
        JSONArray out = new JSONArray();
        for (int i = 0; now != null && i < now.length(); i++)
            if (!gone.contains(String.valueOf(now.opt(i)))) out.put(now.opt(i));
        return out;
    }

    /** An editor holding every store as it is now; the caller commits it. */
    public static SharedPreferences.Editor editAll() {
        synchronized (Telemetry.class) {
            return sp.edit()
                    .putString("counts", counts.toString())
                    .putString("errors", errors.toString())
                    .putString("times", times.toString())
                    .putString("crashes", crashes.toString())
                    .putString("failures", failures.toString())
                    .putString("diagnosticEvents", diagnosticEvents.toString())
                    .putString("updateFailures", updateFailures.toString())
                    .putString("trail", trail.toString());
        }
    }

    // ---------------------------------------------------------------- saving

    /** Reads the saved stores once, adding what was counted before, and opens the device record. */
    public static void load() {
        Context c = appContext;
        synchronized (Telemetry.class) {
            if (sp != null || c == null) return;
            sp = c.getSharedPreferences("elixrsports_telemetry", Context.MODE_PRIVATE);
            counts = plus(object(sp.getString("counts", null)), counts);
            errors = plus(object(sp.getString("errors", null)), errors);
            JSONObject kept = object(sp.getString("times", null));
            for (Iterator<String> it = times.keys(); it.hasNext(); ) {
                String k = it.next();
                JSONObject a = kept.optJSONObject(k), b = times.optJSONObject(k);
                if (a == null) Qr.put(kept, k, b);
                else Qr.put(kept, k, Qr.of("n", a.optLong("n") + b.optLong("n"),
                        "totalMs", a.optLong("totalMs") + b.optLong("totalMs"),
                        "maxMs", Math.max(a.optLong("maxMs"), b.optLong("maxMs"))));
            }
            times = kept;
            crashes = joined(crashes, array(sp.getString("crashes", null)));
            failures = joined(failures, array(sp.getString("failures", null)));
            diagnosticEvents = joined(array(sp.getString("diagnosticEvents", null)), diagnosticEvents);
            updateFailures = joined(array(sp.getString("updateFailures", null)), updateFailures);
            trail = joined(array(sp.getString("trail", null)), trail);
            // The first day's totals run from the first start.
            if (!sp.contains("since")) sp.edit().putLong("since", System.currentTimeMillis()).apply();
        }
        File dir = c.getNoBackupFilesDir();
        File record = new File(dir, "recent.json");
        File marker = new File(dir, "left-open");
        JSONObject old = null;
        try {
            if (record.exists()) old = new JSONObject(Chip.read(record));
        } catch (Exception e) { /* an unreadable record starts afresh */ }
        synchronized (Recent.class) {
            Recent.file = record;
            Recent.running = marker;
            if (old != null) {
                // The last run ended: still marked open means it never left the screen.
                JSONArray stops = old.optJSONArray("stops");
                if (stops == null) stops = new JSONArray();
                stops.put(Recent.of("at", old.optLong("saved"), "why", marker.exists() ? "unclean" : "clean"));
                Recent.older(Recent.stops, stops, 10);
                Recent.older(Recent.launches, old.optJSONArray("launches"), 10);
                Recent.older(Recent.games, old.optJSONArray("games"), 10);
                if (Recent.crash == null) Recent.crash = old.optJSONObject("crash");
            }
            Recent.dirty = true;
        }
        Recent.save();
        // Once a minute: a held problem report is tried again, and unsaved stores are saved.
        worker().scheduleWithFixedDelay(() -> {
            if (!Diagnostics.noneHeld) sender().execute(Diagnostics::sendHeld);
            if (dirty) flush();
        }, 1, 1, TimeUnit.MINUTES);
    }

    /** Saves the stores in a minute, once. */
    public static void later() {
        synchronized (Telemetry.class) {
            if (saveSoon || appContext == null) return;
            saveSoon = true;
        }
        worker().schedule(Telemetry::flush, 1, TimeUnit.MINUTES);
    }

    /** Saves the stores now, and sends the totals when a day has passed since the last ones. */
    public static void flush() {
        load();
        if (sp == null) return;
        synchronized (Telemetry.class) {
            saveSoon = false;
            if (dirty) {
                dirty = false;
                editAll().apply();
            }
        }
        long since = sp.getLong("since", 0L);
        if (!on() || System.currentTimeMillis() - since < DAY) return;
        synchronized (Telemetry.class) {
            if (SystemClock.uptimeMillis() < statsAfter) return;
            statsAfter = SystemClock.uptimeMillis() + 3_600_000L;
        }
        JSONObject payload = report();
        Qr.put(payload, "tv_id", id());
        Qr.put(payload, "app", "1.7.2");
        Qr.put(payload, "build", 38);
        sender().execute(() -> {
            int status = post("stats", payload.toString());
            if (status / 100 != 2) return;
            // What was sent is taken off the stores.
            Catalog$$ExternalSyntheticLambda0 trim = new Catalog$$ExternalSyntheticLambda0(System.currentTimeMillis(), payload);
            run(() -> { synchronized (Telemetry.class) { trim.run(); } });
        });
    }

    // ---------------------------------------------------------------- crash

    /** Keeps an uncaught exception and saves at once, before the process ends. */
    public static void crashed(Thread thread, Throwable e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        String trace = scrub(4000, "thread " + thread.getName() + ": " + w);
        synchronized (Telemetry.class) {
            crashes = first(Qr.of("at", System.currentTimeMillis(), "trace", trace), crashes, 5);
            Qr.put(counts, "app.crash", counts.optLong("app.crash") + 1);
            if (sp != null) {
                dirty = false;
                editAll().commit();
            }
        }
        Recent.crashed(e.getClass().getSimpleName(), trace);
    }

    // ---------------------------------------------------------------- live

    /** Adds an event to the live trail and sends the trail, now or within half a minute. */
    public static void live(JSONObject event, boolean now) {
        if (!on()) return;
        synchronized (Telemetry.class) {
            trail.put(event);
            while (trail.length() > 300) trail.remove(0);
            dirty = true;
        }
        send(now ? 0 : 30_000L);
    }

    /** Sends the trail after a wait, unless a send is already on its way. */
    public static void send(long waitMs) {
        synchronized (Telemetry.class) {
            if (sending || trail.length() == 0) return;
            sending = true;
        }
        worker().schedule(() -> {
            JSONArray copy;
            synchronized (Telemetry.class) {
                copy = joined(new JSONArray(), trail);
            }
            sender().execute(new ChecksRunnable(29, copy));
        }, waitMs, TimeUnit.MILLISECONDS);
    }

    // ---------------------------------------------------------------- sending

    /** POSTs the body to {address}telemetry/{kind}, the main address first; the HTTP status, 0 for no answer. */
    public static int post(String kind, String body) {
        Context c = appContext;
        if (c == null) return 0;
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        for (String base : Updater.addresses(c)) {
            HttpURLConnection h = null;
            try {
                h = (HttpURLConnection) new URL(base + "telemetry/" + kind).openConnection();
                h.setConnectTimeout(8000);
                h.setReadTimeout(15000);
                h.setRequestMethod("POST");
                h.setDoOutput(true);
                h.setFixedLengthStreamingMode(bytes.length);
                h.setRequestProperty("User-Agent", "DalneviaSports/1.7.2");
                h.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = h.getOutputStream()) {
                    out.write(bytes);
                }
                return h.getResponseCode();
            } catch (IOException e) {
                // No answer from this address: the next one is tried.
            } finally {
                if (h != null) h.disconnect();
            }
        }
        return 0;
    }

    /** This install's number, made once and kept. */
    public static synchronized String id() {
        if (id != null) return id;
        SharedPreferences p = appContext.getSharedPreferences("elixrsports_telemetry", Context.MODE_PRIVATE);
        String kept = p.getString("id", null);
        if (kept == null) {
            SecureRandom rng = new SecureRandom();
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 12; i++) b.append("ABCDEFGHJKMNPQRSTUVWXYZ23456789".charAt(rng.nextInt(31)));
            kept = b.toString();
            p.edit().putString("id", kept).commit();
        }
        return id = kept;
    }

    /** The stores since the last day's totals were sent, with the device around them. */
    public static JSONObject report() {
        load();
        Context c = appContext;
        JSONObject out;
        synchronized (Telemetry.class) {
            out = Qr.of("from", sp == null ? 0L : sp.getLong("since", 0L), "to", System.currentTimeMillis(),
                    "times", object(times.toString()), "counts", object(counts.toString()),
                    "errors", object(errors.toString()), "failures", array(failures.toString()),
                    "crashes", array(crashes.toString()), "diagnosticEvents", array(diagnosticEvents.toString()),
                    "updateFailures", array(updateFailures.toString()));
        }
        JSONObject tv = new JSONObject();
        // The WebView's Chrome major version, as App put it in the user agent.
        Matcher chrome = Pattern.compile("Chrome/(\\d+)").matcher(Http.userAgent);
        Qr.put(tv, "webEngine", chrome.find() ? Integer.parseInt(chrome.group(1)) : 0);
        if (c != null) {
            try {
                ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mem);
                Qr.put(tv, "memoryMb", mem.totalMem >> 20);
            } catch (RuntimeException e) { /* optional */ }
            DisplayMetrics dm = c.getResources().getDisplayMetrics();
            Qr.put(tv, "screen", dm.widthPixels + "x" + dm.heightPixels);
            Qr.put(tv, "network", Chip.network(c));
        }
        if (testDevice) Qr.put(tv, "test", true);
        Qr.put(out, "tv", tv);
        return out;
    }

    // ---------------------------------------------------------------- helpers

    public static JSONObject object(String text) {
        try {
            return text == null ? new JSONObject() : new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static JSONArray array(String text) {
        try {
            return text == null ? new JSONArray() : new JSONArray(text);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static JSONObject plus(JSONObject a, JSONObject b) {
        for (Iterator<String> it = b.keys(); it.hasNext(); ) {
            String k = it.next();
            Qr.put(a, k, a.optLong(k) + b.optLong(k));
        }
        return a;
    }

    public static JSONArray joined(JSONArray a, JSONArray b) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < a.length(); i++) out.put(a.opt(i));
        for (int i = 0; i < b.length(); i++) out.put(b.opt(i));
        return out;
    }

    /** The entry, then the array's first cap - 1 entries. */
    public static JSONArray first(JSONObject entry, JSONArray array, int cap) {
        JSONArray out = new JSONArray().put(entry);
        for (int i = 0; i < array.length() && out.length() < cap; i++) out.put(array.opt(i));
        return out;
    }
}
