package app.dalnevia.sports;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Signed remote configuration: it can switch a source off, move its hosts, block hosts, add playlists,
 * stage a web player fix and say one short notice. A file is only taken when its signature checks out
 * against the public key below, and the last one taken is kept on disk for the next start.
 */
@SuppressWarnings({"unused", "deprecation"})
public abstract class Control {

    /** The bundled default is newer than the saved file, so a downloaded file of the same serial is still taken. */
    public static volatile boolean bakedOnly;

    /** When a notice was last set; the next one waits ten minutes. */
    public static long noticeAt;

    /** A serial that no host handed over, and when; it is not looked for again for ten minutes. */
    public static long failedSaid;
    public static long failedAt;

    /** The file in force as it came, before its patches were merged. */
    public static volatile JSONObject now = new JSONObject();

    /**
     * Live configuration: the file in force with its matching patches merged in.
     */
    public static volatile JSONObject live = new JSONObject();

    /**
     * Lowercase blocked hosts.
     */
    public static volatile Set blocked = Collections.emptySet();

    public static Context appContext;
    public static ScheduledExecutorService poller;
    public static ScheduledFuture next;

    /**
     * Bumped whenever inUse changes, so ticks scheduled before that stop.
     */
    public static int generation;

    /**
     * The newest update version code already passed to the release listeners.
     */
    public static long releaseSeen;

    /**
     * Whether the file in force was taken by a poll while the app was in use rather than at start.
     */
    public static volatile boolean takenLive;

    /**
     * Run after a new file is taken.
     */
    public static volatile Runnable changed;

    /**
     * Whether the app is in use and polling, and since when.
     */
    public static boolean inUse;
    public static long inUseAt;

    /**
     * Polls in a row on which the main host gave no serial.
     */
    public static int mainMisses;
    /** When the backup host was last tried; it is tried at most every two minutes. */
    public static long backupAt;
    public static long soonAt;
    public static boolean checkedThisRun;
    public static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    public static final CopyOnWriteArrayList releaseListeners = new CopyOnWriteArrayList();
    /** One take at a time, so two files are never written over each other. */
    public static final Object TAKING = new Object();

    /**
     * Loads the saved file, or the bundled default when that one has a higher serial. Does nothing after the
     * first call.
     */
    public static synchronized void load(Context c) {
        // Only the first call loads; later calls return at once, even with another Context,
        // because appContext stays set.
        if (appContext != null) return;
        appContext = c.getApplicationContext();
        JSONObject disk = new JSONObject();
        try {
            // When nothing is saved or the file cannot be read, disk stays an empty object, so its
            // serial counts as 0.
            File dir = new File(appContext.getFilesDir(), "control");
            dir.mkdirs();
            File f = new File(dir, "control.json");
            try (InputStream s = new FileInputStream(f)) {
                disk = new JSONObject(new String(readAll(s), StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            // nothing saved yet, or the saved file could not be read
        }

        try (InputStream s = appContext.getAssets().open("control-default.json")) {
            JSONObject baked = new JSONObject(new String(readAll(s), StandardCharsets.UTF_8));
            // The bundled default wins only with a strictly higher serial. The saved file is not
            // overwritten here; only a later take writes to disk.
            if (baked.optLong("serial") > disk.optLong("serial")) {
                disk = baked;
                bakedOnly = true;
            }
        } catch (Exception issue) {
            /* no usable bundled default: the saved file, if any, stands. */
        }
        // Applied even when empty, so live, now and blocked always hold objects after load.
        apply(disk);
    }


    // A missing source gives a fresh empty object each time, so anything written into it is lost.
    public static JSONObject source(String name) {
        JSONObject s = live.optJSONObject("sources");
        JSONObject x = s == null ? null : s.optJSONObject(name);
        return x == null ? new JSONObject() : x;
    }

    /**
     * Whether a source is switched off; roxie and clearstream are off unless the file says otherwise.
     */
    public static boolean off(String name) {
        // Only roxie and clearstream default to off; every other source is on unless the file sets
        // off.
        return source(name).optBoolean("off", name.equals("roxie") || name.equals("clearstream"));
    }

    /**
     * Mirrors from the source, validated, else the built in.
     */
    public static String[] mirrors(String name, String... builtIn) {
        JSONArray m = source(name).optJSONArray("mirrors");
        ArrayList out = new ArrayList();
        for (int i = 0; m != null && i < m.length(); i++) {
            String u = m.optString(i).replaceAll("/+$", "");
            if (u.matches("https?://[\\w.-]+(:\\d+)?(/[\\w./-]*)?")) out.add(u);
        }
        // Falls back to the built in only when no entry passes, not entry by entry.
        return out.isEmpty() ? builtIn : (String[]) out.toArray(new String[0]);
    }

    /**
     * The source's url if it is an http or https one, else the built in.
     */
    public static String url(String name, String builtIn) {
        String u = source(name).optString("url", "");
        return u.startsWith("https://") || u.startsWith("http://") ? u : builtIn;
    }

    /**
     * The source's referer if it looks like an http or https URL with a path, else the built in.
     */
    public static String referer(String name, String builtIn) {
        String r = source(name).optString("referer", "");
        return r.matches("https?://[\\w.-]+(:\\d+)?/.*") ? r : builtIn;
    }

    /**
     * The source's channel id remapping as a fresh map, keeping only well-formed ids.
     */
    public static LinkedHashMap channels(String name) {
        LinkedHashMap m = new LinkedHashMap();
        JSONObject o = source(name).optJSONObject("channels");
        for (Iterator it = o == null ? null : o.keys(); it != null && it.hasNext(); ) {
            String id = (String) it.next();
            // Ids must be 1 to 40 word characters or hyphens. The mapped values are taken as
            // strings without checks.
            if (id.matches("[\\w-]{1,40}")) m.put(id, o.optString(id));
        }
        return m;
    }

    /**
     * A feature switch: true unless the file sets it to a boolean false.
     */
    public static boolean flag(String key) {
        JSONObject f = live.optJSONObject("flags");
        // Only a real boolean false switches a feature off. A string "false", a number or a
        // missing key leaves it on.
        return f == null || !(f.opt(key) instanceof Boolean) || f.optBoolean(key, true);
    }

    /**
     * The one line to show the user after a file was taken, or null.
     */
    public static volatile String notice;

    /**
     * The file's extra playlists as name and url pairs; names are cleaned and only http or https urls kept.
     */
    public static ArrayList<String[]> playlists() {
        ArrayList<String[]> out = new ArrayList<>();
        JSONArray p = live.optJSONArray("playlists");
        for (int i = 0; p != null && i < p.length(); i++) {
            JSONObject e = p.optJSONObject(i);
            if (e == null) continue;
            // Characters other than word characters and hyphens are stripped, so "My List!"
            // becomes "MyList". A name left empty drops the entry.
            String name = e.optString("name").replaceAll("[^\\w-]", "");
            String url = e.optString("url");
            if (!name.isEmpty() && (url.startsWith("https://") || url.startsWith("http://")))
                out.add(new String[]{name, url});
        }
        return out;
    }

    /**
     * Whether the host, or one of the domains above it, is on the blocked list.
     */
    public static boolean blocks(String host) {
        // Read once so a concurrent apply cannot swap the set mid-loop.
        Set b = blocked;
        if (b.isEmpty() || host == null) return false;
        // Walks up by labels: "a.b.example.com" checks itself, "b.example.com" and "example.com".
        // A label without a dot, such as "com", is never checked, so a dotless host never matches.
        for (String h = host.toLowerCase(Locale.US); h.contains("."); h = h.substring(h.indexOf('.') + 1)) {
            if (b.contains(h)) return true;
        }
        return false;
    }

    /**
     * The file's highlights section, empty if it has none.
     */
    public static JSONObject highlights() {
        JSONObject h = live.optJSONObject("highlights");
        return h == null ? new JSONObject() : h;
    }

    /**
     * A named section of the live configuration, empty if it has none.
     */
    public static JSONObject section(String name) {
        JSONObject s = live.optJSONObject(name);
        return s == null ? new JSONObject() : s;
    }

    /**
     * A number from the file's tune section, clamped to the given range, else the default.
     */
    public static long tune(String key, long def, long min, long max) {
        JSONObject t = live.optJSONObject("tune");
        // Only a JSON number counts; a numeric string gives def. With range 0 to 1000, a value of
        // 5000 gives 1000.
        if (t != null && t.opt(key) instanceof Number) return Math.max(min, Math.min(max, t.optLong(key, def)));
        return def;
    }

    /**
     * One line on the file in force: its serial, the sources it switches off or moves, and its counts.
     */
    public static String summary() {
        JSONObject s = live.optJSONObject("sources");
        StringBuilder sb = new StringBuilder("serial ")
                .append(serial() == 0 ? "none (the built-in sources)" : String.valueOf(serial()));
        for (Iterator it = s == null ? null : s.keys(); it != null && it.hasNext(); ) {
            String name = (String) it.next();
            JSONObject v = s.optJSONObject(name);
            if (v == null) continue;
            sb.append(" · ").append(name).append(v.optBoolean("off") ? " off" : "")
                    .append(v.has("mirrors") ? " moved" : "");
        }
        return sb.append(" · extra lists ").append(playlists().size())
                .append(" · blocked hosts ").append(blocked.size()).toString();
    }

    /**
     * The serial of the file in force, 0 if there is none.
     */
    public static long serial() {
        return now.optLong("serial");
    }

    /**
     * Asks for a check shortly, at most once every fifteen seconds.
     */
    public static void soon() {
        Context c = appContext;
        // Does nothing until load has run.
        if (c == null) return;
        synchronized (Control.class) {
            long now = SystemClock.elapsedRealtime();
            // soonAt 0 means never asked. A second call 10 s after the first is dropped; one at 15
            // s goes through.
            if (soonAt != 0 && now - soonAt < 15_000) return;
            soonAt = now;
        }
        poller().execute(new WebFixTask(c, 1));
    }

    public static synchronized ScheduledExecutorService poller() {
        if (poller == null) poller = Executors.newSingleThreadScheduledExecutor(App.quiet("dalnevia-control"));
        return poller;
    }

    /**
     * Polls while the app is in use, then schedules the next poll unless use stopped in the meantime.
     */
    public static void tick(Context c, int gen) {
        synchronized (Control.class) {
            // The lock is held only for the checks, not during the network poll. A tick whose
            // generation is stale ends the chain.
            if (!inUse || gen != generation) return;
        }
        try {
            poll(c);
        } catch (Throwable e) {
            // Any failure is logged and the next tick is still scheduled.
            Log.w("DalneviaControl", "poll: " + e);
        }
        synchronized (Control.class) {
            if (inUse && gen == generation) {
                // pollSeconds is clamped to 10 to 600 s: 5 gives 10 000 ms, the default 30 gives
                // 30 000 ms, 900 gives 600 000 ms.
                next = poller().schedule(() -> tick(c, gen),
                        Math.max(10, Math.min(600, live.optInt("pollSeconds", 30))) * 1000L, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Reads the announced serial and update code from the main host (or the backup after three misses), tells
     * the release listeners about a newer update and fetches a newer file, trying the other hosts after it.
     */
    public static void poll(Context c) {
        ArrayList hosts = Updater.addresses(c);
        if (hosts.isEmpty()) return;
        long t = SystemClock.elapsedRealtime();
        boolean whileInUse = false;
        String host;
        synchronized (Control.class) {
            // The backup is index 1, chosen only after three misses in a row and at most every two
            // minutes. Between those tries the main host is polled again.
            if (mainMisses >= 3 && hosts.size() > 1 && (backupAt == 0 || t - backupAt >= 120_000)) {
                host = (String) hosts.get(1);
            } else {
                host = (String) hosts.get(0);
            }
            if (!host.equals(hosts.get(0))) backupAt = t;
        }
        long serial = numberAt(host.concat("control.serial"));
        // The update code is only asked for when a serial was read.
        long release = serial < 0 ? -1 : numberAt(host.concat("elixrsports-update.code"));
        boolean newRelease;
        synchronized (Control.class) {
            // Only codes above 38 count. releaseSeen is raised under the lock before the listeners
            // run, so each newer code reaches them once.
            newRelease = release > 38 && release > releaseSeen;
            if (newRelease) releaseSeen = release;
        }
        if (newRelease) {
            for (Object l : releaseListeners) ((LongConsumer) l).accept(release);
        }
        synchronized (Control.class) {
            // Misses are only counted or reset when the main host was asked.
            if (host.equals(hosts.get(0))) mainMisses = serial < 0 ? mainMisses + 1 : 0;
            // A serial that just failed is not fetched again for ten minutes.
            if (serial == failedSaid && t - failedAt < 600_000) return;
            // A poll within 20 s of use starting counts as taken at start, so no notice is shown
            // for it.
            if (inUse && t - inUseAt > 20_000) whileInUse = true;
        }
        // A miss gives -1, which is never wanted, so nothing is fetched.
        if (!wanted(serial)) return;
        ArrayList order = new ArrayList();
        order.add(host);
        for (Object h : hosts) if (!h.equals(host)) order.add(h);
        for (Object h : order) {
            try {
                byte[] json = fetch(h + "control.json");
                byte[] sig = fetch(h + "control.sig");
                if (json != null && sig != null && verify(json, sig)) {
                    JSONObject file = new JSONObject(new String(json, StandardCharsets.UTF_8));
                    // A file at or above the announced serial is accepted, since a host may
                    // already hold a newer one.
                    if (file.optLong("serial") >= serial) {
                        take(c, file, json, whileInUse);
                        return;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // Reached only when no host gave a verified file that was new enough.
        synchronized (Control.class) {
            failedSaid = serial;
            failedAt = t;
        }
    }

    /**
     * Fetches the signed file from every host and takes the newest, at most once per refreshHours after the
     * first check of a run.
     */
    public static void refresh(Context c) {
        load(c);
        SharedPreferences p = c.getSharedPreferences("elixrsports_control", 0);
        long t = System.currentTimeMillis();
        // refreshHours below 1 becomes 1 hour (3 600 000 ms). The default 2 gives 7 200 000 ms.
        long every = Math.max(1, live.optInt("refreshHours", 2)) * 3_600_000L;
        long since = t - p.getLong("checked", 0);
        synchronized (Control.class) {
            // The first call of a run always checks. A clock set back (since < 0) also checks.
            if (checkedThisRun && since >= 0 && since < every) return;
            checkedThisRun = true;
        }
        // Recorded before fetching, so a run where every host fails still waits out the interval.
        p.edit().putLong("checked", t).apply();
        JSONObject best = null;
        byte[] bestBytes = null;
        for (Object h : Updater.addresses(c)) {
            try {
                byte[] json = fetch(h + "control.json");
                byte[] sig = fetch(h + "control.sig");
                if (json != null && sig != null && verify(json, sig)) {
                    JSONObject file = new JSONObject(new String(json, StandardCharsets.UTF_8));
                    // Ties keep the first host's file. Only a strictly higher serial replaces it.
                    if (best != null && file.optLong("serial") <= best.optLong("serial")) continue;
                    best = file;
                    bestBytes = json;
                }
            } catch (Exception ignored) {
            }
        }
        // When no host gave a verified file, best is null and take returns false.
        take(c, best, bestBytes, false);
    }

    /**
     * Makes a verified file the one in force: saves it, applies it, stages its web fix and sets the notice.
     */
    public static boolean take(Context c, JSONObject file, byte[] bytes, boolean takenLive) {
        long was;
        synchronized (TAKING) {
            // Checked again under the lock, so a slower take cannot replace a newer file taken
            // meanwhile.
            if (file == null || !wanted(file.optLong("serial"))) return false;
            was = serial();
            // Re-taking the serial already in force (the bundled-default case) never counts as
            // live, so it shows no notice.
            if (file.optLong("serial") == was) takenLive = false;
            bakedOnly = false;
            try {
                File dir = new File(c.getFilesDir(), "control");
                dir.mkdirs();
                write(new File(dir, "control.json"), bytes);
            } catch (IOException ignored) {
            }
            apply(file);
            Control.takenLive = takenLive;
            JSONObject web = live.optJSONObject("web");
            // Whether the file brings a web fix that is new and not known bad, so it applies at the next start.
            boolean webReady;
            synchronized (WebFix.class) {
                try {
                    TreeMap files = WebFix.files(web);
                    if (files == null) {
                        webReady = false;
                    } else {
                        String id = WebFix.id(files);
                        // A fix counts as ready only when it differs from the one in use and is
                        // not marked bad.
                        webReady = !id.equals(WebFix.inUse) && !WebFix.bad(WebFix.store(c), id);
                    }
                } catch (RuntimeException e) {
                    webReady = false;
                }
            }
            String notes = Chip.notes(live);
            // The generic text always counts as fresh. Other notes are fresh only when they differ
            // from the ones saved under hotfix_notices.
            boolean fresh = notes.equals("Small improvements and fixes for the app.")
                    || !notes.equals(c.getSharedPreferences("hotfix_notices", 0).getString("notes", ""));
            Chip.accepted(c, live, takenLive, webReady);
            String say = null;
            if (takenLive && fresh) {
                Object o = live.opt("notice");
                long t = SystemClock.elapsedRealtime();
                // A notice set to false suppresses it. Otherwise at most one notice per ten
                // minutes.
                if (!Boolean.FALSE.equals(o) && (noticeAt == 0 || t - noticeAt >= 600_000)) {
                    noticeAt = t;
                    say = o instanceof String ? ((String) o).trim() : "";
                    // A custom notice must be 1 to 140 characters after trimming; otherwise a
                    // default text is used, chosen by webReady.
                    if (say.isEmpty() || say.length() > 140) {
                        say = webReady
                                ? "A quick fix is ready and will be in place the next time you open DalneviaSports."
                                : "A quick fix just arrived to keep your games running smoothly.";
                    }
                }
            }
            // Set on every take, so a take without a notice clears the last one.
            notice = say;
        }
        Log.i("DalneviaControl", "control file " + file.optLong("serial") + " in force");
        Telemetry.count("control.applied");
        long taken = file.optLong("serial");
        Recent.note("control", String.valueOf(taken));
        JSONObject event = Qr.of("type", "control", "at", Long.valueOf(System.currentTimeMillis()),
                "serial", Long.valueOf(taken), "from", Long.valueOf(was), "via", takenLive ? "poll" : "start");
        long signedAt = now.optLong("signedAt");
        if (signedAt > 0 && takenLive) {
            // Time from signing to taking; clamped at 0 when the device clock is behind.
            Qr.put(event, "ms", Math.max(0L, System.currentTimeMillis() - signedAt));
        }
        Telemetry.run(new Telemetry$$ExternalSyntheticLambda2(event, 1));
        Runnable changed = Control.changed;
        // Runs on the caller's thread after the TAKING lock is released.
        if (changed != null) changed.run();
        for (Object r : listeners) ((Runnable) r).run();
        return true;
    }

    /**
     * A file is wanted when its serial is newer, or as new while only the bundled default is in force.
     */
    public static boolean wanted(long serial) {
        // Serial 0, an empty or absent file, is never wanted, not even while bakedOnly.
        return serial > serial() || (bakedOnly && serial == serial() && serial > 0);
    }

    public static long numberAt(String url) {
        long n = -1;
        try {
            // The seconds stamp changes the URL each second, so a cached answer is not reused for
            // longer than that.
            byte[] b = fetch(url + "?t=" + System.currentTimeMillis() / 1000);
            String s = b == null ? "" : new String(b, StandardCharsets.US_ASCII).trim();
            // At most 18 digits, so parseLong cannot overflow. Any other text, or a failed fetch,
            // gives -1.
            if (s.matches("\\d{1,18}")) n = Long.parseLong(s);
        } catch (Exception ignored) {
        }
        return n;
    }

    public static void write(File f, byte[] bytes) throws IOException {
        // Written to a side file and then renamed, so a reader never sees a half-written
        // control.json.
        File tmp = new File(f.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(bytes);
        }
        // On a failed rename the side file stays and the old control.json is left unchanged.
        if (!tmp.renameTo(f)) throw new IOException("couldn't keep it");
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            // Stops once more than 262 144 bytes (256 << 10) have been read.
            if (out.size() > (256 << 10)) throw new IOException("too large");
        }
        return out.toByteArray();
    }

    public static byte[] fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(10000);
        c.setRequestProperty("User-Agent", "DalneviaSports/1.7.2");
        try {
            // Any status but 200 gives null, not an exception. Network errors and timeouts (8 s to
            // connect, 10 s per read) throw.
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                return readAll(in);
            }
        } finally {
            c.disconnect();
        }
    }

    /**
     * Checks an ECDSA P-256 signature over the file against the built-in public key.
     */
    public static boolean verify(byte[] data, byte[] sig) {
        try {
            PublicKey key = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEMH6R2INzfcdvePbd6Ku87pSIRk6Dcy7Tnr29pzDecTyY1YmdMZ/6bnnrl21IxvxYb0dVTcNIlYHJ3Q1tYr7oJw==",
                            0)));
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(key);
            s.update(data);
            return s.verify(sig);
        } catch (Exception e) {
            // Any failure, including a malformed signature, counts as not verified.
            return false;
        }
    }

    public static JSONObject copyWithout(String skip, JSONObject from) {
        JSONObject o = new JSONObject();
        for (Iterator it = from.keys(); it.hasNext(); ) {
            String k = (String) it.next();
            if (!k.equals(skip)) Qr.put(o, k, from.opt(k));
        }
        return o;
    }

    public static void merge(JSONObject into, JSONObject with) {
        for (Iterator it = with.keys(); it.hasNext(); ) {
            String k = (String) it.next();
            Object v = with.opt(k);
            Object cur = into.opt(k);
            if (v instanceof JSONObject && cur instanceof JSONObject) {
                // The nested object is merged into a copy, so the object it came from stays
                // unchanged.
                JSONObject m = copyWithout("", (JSONObject) cur);
                merge(m, (JSONObject) v);
                Qr.put(into, k, m);
            } else if (v instanceof JSONArray && cur instanceof JSONArray
                    && (k.equals("messages") || k.equals("requests") || k.equals("playlists") || k.equals("block"))) {
                JSONArray both = new JSONArray();
                for (JSONArray a : new JSONArray[]{(JSONArray) cur, (JSONArray) v})
                    for (int i = 0; i < a.length(); i++) both.put(a.opt(i));
                Qr.put(into, k, both);
            } else {
                Qr.put(into, k, v);
            }
        }
    }

    // ---------------------------------------------------------------- inputs

    @SuppressWarnings("unchecked")
    public static synchronized void apply(JSONObject file) {
        // The file without its patches, with each matching patch merged in.
        JSONObject base = copyWithout("patches", file);
        JSONArray patches = file.optJSONArray("patches");
        for (int i = 0; patches != null && i < patches.length(); i++) {
            JSONObject p = patches.optJSONObject(i);
            // Patches are merged in file order, so a later matching patch overrides an earlier
            // one.
            if (p != null && matches(p.optJSONObject("when"))) merge(base, copyWithout("when", p));
        }
        // Blocked hosts, lowercased.
        HashSet b = new HashSet();
        JSONArray block = base.optJSONArray("block");
        for (int i = 0; block != null && i < block.length(); i++) {
            String h = block.optString(i).trim().toLowerCase(Locale.US);
            if (!h.isEmpty()) b.add(h);
        }
        // blocked and live are set before now, so a reader may briefly see the new live with the
        // old serial.
        blocked = b;
        live = base;
        now = file;
    }

    /**
     * Whether a "when" condition holds for this build, device and install; no condition always holds.
     */
    public static boolean matches(JSONObject when) {
        if (when == null) return true;
        // This build is compared as 38 against minBuild and maxBuild, both inclusive.
        if (38 < when.optInt("minBuild", 0)
                || 38 > when.optInt("maxBuild", Integer.MAX_VALUE)) return false;
        int api = Build.VERSION.SDK_INT;
        if (api < when.optInt("minApi", 0) || api > when.optInt("maxApi", Integer.MAX_VALUE)) return false;
        if (!oneOf(when.opt("make"), Build.MANUFACTURER)
                || !oneOf(when.opt("model"), Build.MODEL)
                || !oneOf(when.opt("device"), Build.DEVICE)) return false;
        // Only the listed installs.
        if (when.has("tvs") && !oneOf(when.opt("tvs"), Telemetry.appContext == null ? "" : Telemetry.id())) return false;
        if (when.has("percent")) {
            // Rollout bucket, picked once per install and kept.
            double bucket;
            Context c = appContext;
            if (c == null) {
                // Before load, the bucket 100 never falls under a percent up to 100.
                bucket = 100;
            } else {
                SharedPreferences p = c.getSharedPreferences("elixrsports_control", 0);
                // The bucket lies in [0, 100) and is stored as a float. With percent 25, roughly a
                // quarter of installs match.
                bucket = p.getFloat("bucket", -1);
                if (bucket < 0) {
                    bucket = new SecureRandom().nextDouble() * 100;
                    p.edit().putFloat("bucket", (float) bucket).apply();
                }
            }
            // Written as !(<) so a missing or non-numeric percent, which reads as NaN, fails.
            if (!(bucket < when.optDouble("percent"))) return false;
        }
        return true;
    }

    public static boolean oneOf(Object value, String against) {
        // An absent condition field matches anything. A present one never matches a null device
        // value.
        if (value == null) return true;
        if (against == null) return false;
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++)
                if (against.equalsIgnoreCase(((JSONArray) value).optString(i))) return true;
            return false;
        }
        return against.equalsIgnoreCase(String.valueOf(value));
    }

    // ---------------------------------------------------------------- outputs

    /**
     * The entries whose id is well formed, whose condition holds and whose from and until dates take in
     * today: with their title, text and style when withText, else with their ask.
     */
    public static JSONArray current(JSONArray entries, boolean withText) {
        JSONArray out = new JSONArray();
        // Dates are compared as text, which orders correctly only for zero-padded yyyy-MM-dd. Both
        // from and until are inclusive and use the local time zone.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject e = entries.optJSONObject(i);
            // With text, any non-empty id passes. Otherwise the id must be 1 to 40 word characters
            // or hyphens.
            if (e == null || !e.optString("id").matches(withText ? ".+" : "[\\w-]{1,40}")) continue;
            if (!matches(e.optJSONObject("when"))) continue;
            if (!e.optString("from").isEmpty() && today.compareTo(e.optString("from")) < 0) continue;
            if (!e.optString("until").isEmpty() && today.compareTo(e.optString("until")) > 0) continue;
            out.put(withText ? Qr.of("id", e.optString("id"),
                    "title", e.optString("title"),
                    "text", e.optString("text"),
                    "style", e.optString("style", "info"))
                    : Qr.of("id", e.optString("id"), "ask", e.optString("ask")));
        }
        return out;
    }


}
