/*
 * Runs one named section of a diagnostic self-test and writes what it finds into a JSON report.
 * The constructor only stores its inputs, and call() switches on the section name. "base" collects
 * device, memory, storage, thermal, network and sibling-package facts. "script" and "speed" wait
 * for the page's answer through Checks.ask, and "speed" also reads the cgroups of the bridge
 * threads and the frame counters around that wait. "machine" times a sort loop and a synced 1 MiB
 * write, and "network" hands off to Checks.network. Any other name summarises the source listings
 * and then probes a sample of streams until a deadline, polling Checks.stopped to cut the long
 * loops short.
 */
package app.dalnevia.sports;

import static app.dalnevia.sports.Checks.of;
import static app.dalnevia.sports.Checks.put;

import android.os.Build;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runs one section of the self-test and writes what it finds into the report. */
public final class CheckTask implements java.util.concurrent.Callable<Void> {

    /**
     * Supplies the app context, the host, the stopped flag that long loops poll, and the ask, wifi
     * and network helpers.
     */
    private final Checks checks;
    private final String section;
    /**
     * The default section locks on this object when it appends to its sample array.
     */
    private final JSONObject report;
    /**
     * Only the default section uses these, through deadline; startMs must be on the
     * SystemClock.uptimeMillis clock because deadline is compared against it there.
     */
    private final long startMs, budgetMs;

    public CheckTask(Checks checks, String section, JSONObject report, long startMs, long budgetMs) {
        this.checks = checks;
        this.section = section;
        this.report = report;
        this.startMs = startMs;
        this.budgetMs = budgetMs;
    }

    /**
     * Every branch returns null, so the results exist only in report; IOException and the others
     * from the page asks or file writes propagate to whoever runs the Callable.
     */
    @Override public Void call() throws java.io.IOException, InterruptedException,
            java.util.concurrent.TimeoutException {
        final Checks t = checks;
        final String section = this.section;
        final JSONObject report = this.report;
        final long startMs = this.startMs, budgetMs = this.budgetMs;
        final android.content.Context app = t.appContext;
        // A positive value lowers priority on Android's niceness scale, so the checks yield to the
        // UI thread; the machine section lifts this while it times work.
        android.os.Process.setThreadPriority(9);
        // With startMs 10000 and budgetMs 60000, deadline is 68000.
        final long deadline = startMs + budgetMs - 2000;   // stop starting late steps
        switch (section) {
        case "base": {
            put(report, "device", Build.MANUFACTURER + " " + Build.MODEL);
            put(report, "android", Build.VERSION.RELEASE);
            put(report, "sdk", Build.VERSION.SDK_INT);
            // These entries go in at the top level, so a key from Chip.about that matches one
            // above replaces it.
            for (java.util.Map.Entry<String, String> e : Chip.about(app).entrySet())
                put(report, e.getKey(), e.getValue());
            try {
                // Each optional probe has its own try, so one failing system service leaves the
                // rest of the base report in place.
                android.app.ActivityManager am =
                        (android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE);
                android.app.ActivityManager.MemoryInfo mem = new android.app.ActivityManager.MemoryInfo();
                am.getMemoryInfo(mem);
                // Shifting right by 20 turns bytes into whole mebibytes, rounding down: 3221225472
                // bytes becomes 3072.
                put(report, "memory", of(
                        "totalMb", mem.totalMem >> 20,
                        "freeMb", mem.availMem >> 20,
                        "thresholdMb", mem.threshold >> 20,
                        "low", mem.lowMemory,
                        "lowRam", am.isLowRamDevice()));
            } catch (RuntimeException e) { /* optional */ }
            try {
                // Measures the volume that holds the app's private files directory.
                android.os.StatFs fs = new android.os.StatFs(app.getFilesDir().getPath());
                put(report, "storage", of(
                        "freeMb", fs.getAvailableBytes() >> 20,
                        "totalMb", fs.getTotalBytes() >> 20));
            } catch (RuntimeException e) { /* read failure */ }
            // elapsedRealtime counts deep sleep too, so this is whole minutes since boot,
            // truncated.
            put(report, "uptimeMin", android.os.SystemClock.elapsedRealtime() / 60000);
            if (Build.VERSION.SDK_INT >= 29) {
                try {
                    android.os.PowerManager pm =
                            (android.os.PowerManager) app.getSystemService(android.content.Context.POWER_SERVICE);
                    put(report, "thermal", pm.getCurrentThermalStatus());   // 0 none .. 6 shutdown
                } catch (RuntimeException e) { /* optional */ }
            }
            // Stays "none" when there is no connectivity service or no capabilities for the active
            // network.
            JSONObject net = of("type", "none");
            try {
                android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                android.net.NetworkCapabilities caps = cm == null ? null
                        : cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (caps != null) {
                    // The order of tests decides the label for a network with several transports:
                    // wired beats wifi and wifi beats mobile; a VPN alone gives "other" and is
                    // flagged separately below.
                    put(net, "type", caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)
                            ? "wired" : caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                            : caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) ? "mobile" : "other");
                    int down = caps.getLinkDownstreamBandwidthKbps();
                    // Bandwidth estimates are recorded only on API 29 and up, and are skipped when
                    // they equal the excluded value.
                    if (Build.VERSION.SDK_INT >= 29 && down != 1048576) {
                        put(net, "downKbps", down);
                        put(net, "upKbps", caps.getLinkUpstreamBandwidthKbps());
                    }
                    put(net, "vpn", caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN));
                    put(net, "validated", caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED));   // false behind a captive portal
                    put(net, "metered", cm.isActiveNetworkMetered());
                    // Signal strength is read only on API 29 and up, and is left out when
                    // unspecified.
                    if (Build.VERSION.SDK_INT >= 29 && caps.getSignalStrength()
                            != android.net.NetworkCapabilities.SIGNAL_STRENGTH_UNSPECIFIED)
                        put(net, "signal", caps.getSignalStrength());
                    // Wi-Fi details are added to the same net object by Checks.wifi.
                    if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) t.wifi(net, caps);
                }
            } catch (RuntimeException e) { /* service gone mid-call */ }
            put(report, "network", net);
            // The fixes value is the first 12 characters of WebFix.inUse, or the whole value when
            // it is shorter, and empty when it is null: a 20-character value keeps 12, a
            // 5-character one keeps all 5.
            put(report, "about", Qr.of(
                    "DalneviaSports", "1.7.2 (38)",
                    "control", Control.serial(),
                    "fixes", (WebFix.inUse == null ? "" : WebFix.inUse).substring(0,
                            Math.min(12, (WebFix.inUse == null ? "" : WebFix.inUse).length())),
                    "tier", Qr.get()));
            // Records the version name of each sibling package; any failed lookup, checked or
            // runtime, records "not here" instead.
            JSONObject family = new JSONObject();
            for (String pack : new String[] { "app.dalnevia.tv", "app.dalnevia.tube" }) {
                try {
                    put(family, pack, app.getPackageManager()
                            .getPackageInfo(pack, 0).versionName);
                } catch (android.content.pm.PackageManager.NameNotFoundException
                        | RuntimeException e) {
                    put(family, pack, "not here");
                }
            }
            put(report, "family", family);
            return null; }
        case "script": {
            // Blocks up to 4000 ms for the page's answer to this section.
            put(report, "page", t.ask(4000, section));
            return null; }
        case "speed": {
            // read the cpu cgroups of the page's bridge threads
            java.io.File taskDir = new java.io.File("/proc/self/task");
            JSONObject names = new JSONObject();
            boolean behind = false, idle = false;
            java.io.File[] tasks = taskDir.listFiles();
            // A null listing skips the loop, and the loop stops once 12 threads are recorded.
            for (int i = 0; tasks != null && i < tasks.length && names.length() < 12; i++) {
                java.io.File task = tasks[i];
                String tName;
                try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.FileReader(new java.io.File(task, "comm")))) {
                    String line = r.readLine();
                    tName = line == null ? "" : line.trim();
                } catch (java.io.IOException e) { tName = ""; }
                // Only threads named exactly JavaBridge, or starting with dalnevia-bridge, are
                // examined.
                if (!tName.equals("JavaBridge") && !tName.startsWith("dalnevia-bridge"))
                    continue;
                java.io.File cgroup = new java.io.File(task, "cgroup");
                StringBuilder where = new StringBuilder();
                try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.FileReader(cgroup)); ) {
                    String line;
                    // Lines read as id:controllers:path, and only the cpu or schedtune ones are
                    // kept; the 120-character cap is checked before each line, so the text can run
                    // slightly past it.
                    while ((line = r.readLine()) != null && where.length() < 120) {
                        String[] parts = line.split(":", 3);
                        if (parts.length == 3 && (parts[1].contains("cpu") || parts[1].contains("schedtune")))
                            where.append(where.length() > 0 ? " " : "").append(parts[1]).append(":").append(parts[2]);
                    }
                } catch (java.io.IOException e) { /* the name alone is still worth naming */ }
                String located = where.toString();
                // behind turns true if any kept thread's cgroup text holds a busy word; idle
                // records that some thread had no cpu cgroup lines at all.
                for (String busy : Checks.BUSY_WORDS) behind |= located.contains(busy);
                idle |= located.isEmpty();
                // A repeated thread name gets the thread id appended so the earlier entry is not
                // overwritten.
                if (names.has(tName)) tName += " " + task.getName();
                put(names, tName, located);
            }
            // Three-valued: true when a busy cgroup matched; otherwise "unknown" when some thread
            // had no cgroup data or no bridge thread was found; otherwise false.
            put(report, "threads", of("behind", behind ? true : idle || names.length() == 0 ? "unknown" : false, "names", names));
            MainActivity.ClipBoard host = t.host;
            put(report, "before", host.busy());
            // The finally block subtracts this snapshot, so frames holds only the counts during
            // the page run even when ask throws: totals {100, 4} before and {160, 5} after give
            // {60, 1}.
            int[] frames0 = Recent.totals();
            try {
                put(report, "page", t.ask(5000 + 15000, section));
            } finally {
                int[] frames1 = Recent.totals();
                for (int i = 0; i < Recent.WIDTH; i++) frames1[i] -= frames0[i];
                put(report, "frames", Recent.row(0, frames1));
                put(report, "after", host.busy());
            }
            return null; }
        case "machine": {
            // the rate a known quantity of work takes: scheduling, one core, the disk.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
            // Fill and sort repeat until a second has passed or the run is stopped; the do-while
            // means rounds is at least one, and workMs includes the last pass, so it can exceed
            // 1000.
            int n = 65536, pass = 0;
            int[] a = new int[n];
            long gate = System.nanoTime();
            int seed = 0x2545F491;
            do {
                for (int i = 0; i < n; i++) {
                    // An xorshift step; the seed carries across passes, so every pass sorts fresh
                    // data.
                    seed ^= seed << 13; seed ^= seed >>> 17; seed ^= seed << 5;
                    a[i] = seed;
                }
                java.util.Arrays.sort(a);
                pass++;
            } while (System.nanoTime() - gate < 1_000_000_000L && !t.stopped);
            put(report, "rounds", pass);
            put(report, "workMs", (System.nanoTime() - gate) / 1_000_000);
            // Drops back to the background level before the disk step.
            android.os.Process.setThreadPriority(9);
            if (!t.stopped) {
                java.io.File scratch = new java.io.File(t.appContext.getCacheDir(), "check.tmp");
                byte[] block = new byte[64 << 10];
                long wGate = System.nanoTime();
                long flashMs;
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(scratch)) {
                    // 16 blocks of 64 KiB make 1 MiB.
                    for (int i = 0; i < 16; i++) out.write(block);   // 1 MiB
                    out.getFD().sync();   // flush to storage, or this only times the cache
                    flashMs = (System.nanoTime() - wGate) / 1_000_000;
                } finally {
                    // The scratch file is deleted even when a write throws; that exception then
                    // propagates and flashMs is not reported.
                    scratch.delete();
                }
                put(report, "flashMs", flashMs);
            }
            return null; }
        case "network":
            t.network(report);
            return null;
        default: { // the self-test section
            ViewGroup pool = ((MainActivity) t.host.activity).pages;
            // Probing ends at whichever comes first, the run's deadline or 40 s from now.
            long until = Math.min(deadline, android.os.SystemClock.uptimeMillis() + 40000);
            JSONArray lines = new JSONArray();
            JSONArray witness = new JSONArray();
            // Both arrays are attached to the report before being filled, so each later step
            // appends to them in place.
            put(report, "lines", lines);
            put(report, "sample", witness);
            int def = 0, good = 0;
            long tBegin = System.currentTimeMillis();
            // Called for its effect on Catalog.listings; the returned feeds are not used here.
            Catalog.feeds(15000, true);
            org.json.JSONObject hit = new org.json.JSONObject();
            // Per provider: listing count, total streams, live listings, age in seconds, and
            // failed when retryAt exceeds 1 or there were cold failures.
            for (java.util.Map.Entry<String, Catalog.Listing> e : Catalog.listings.entrySet()) {
                int streams = 0, live = 0;
                for (Candidate.Feed f : e.getValue().feeds) {
                    streams += f.streams.size();
                    if (f.live) live++;
                }
                Qr.put(hit, e.getKey(), Qr.of(
                        "feeds", e.getValue().feeds.size(), "streams", streams,
                        "live", live, "ageS", (System.currentTimeMillis() - e.getValue().at) / 1000,
                        "failed", e.getValue().retryAt > 1 || e.getValue().coldFailures > 0));
            }
            java.util.ArrayList<String> all = new java.util.ArrayList<>(
                    java.util.Arrays.asList(Providers.ALL));
            all.addAll(Providers.recipes());
            Diagnostics.add("Listings (" + (System.currentTimeMillis() - tBegin) / 1000
                    + " s to read)", lines, report);
            // Switched-off providers are left out of def; providers with no listing count toward
            // def but not good.
            for (String provider : all) {
                JSONObject h = hit.optJSONObject(provider);
                if (Control.off(provider)) {
                    Diagnostics.add("  " + provider + ": switched off", lines, report);
                    continue;
                }
                def++;
                if (h == null) { Diagnostics.add("  " + provider + ": no answer", lines, report); continue; }
                String note = h.optBoolean("failed") ? "its last read failed \u00b7 " : "";
                boolean healthy = !h.optBoolean("failed");
                if (healthy) good++;
                StringBuilder line = new StringBuilder("  ").append(provider).append(": ")
                        .append(note).append(h.optInt("feeds")).append(" listings, ")
                        .append(h.optInt("streams")).append(" streams");
                if (h.optInt("live") > 0) line.append(", ").append(h.optInt("live")).append(" live");
                Diagnostics.add(line.toString(), lines, report);
            }
            // With 10 sources, 5 answering gives 10 >= 10, which counts as normal, while 4 does
            // not; with 0 sources the check also reads as normal.
            put(report, "sources", def);
            put(report, "answering", good);
            // at least half the sources answering counts as normal
            put(report, "found", good * 2 >= def ? "The game sources are answering normally."
                    : "Many of the game sources aren\u2019t answering right now.");
            android.content.Context mapp = App.context;
            boolean metered = false;
            try {
                android.net.ConnectivityManager mcm = (android.net.ConnectivityManager)
                        mapp.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                metered = mcm != null && mcm.isActiveNetworkMetered();
            } catch (RuntimeException e) { /* optional */ }
            // On a metered connection the section stops after the listing summary, still counting
            // the telemetry event, and sample stays empty.
            if (metered) {
                Diagnostics.add("ESPN stream data not read: this connection is on a data plan", lines, report);
                Telemetry.count("diagnostics.test");
                return null;
            }
            // one English ESPN candidate per provider
            java.util.LinkedHashMap<String, Candidate> probes = new java.util.LinkedHashMap<>();
            // Candidates come only from channel-list feeds, and a missing channel name falls back
            // to the feed title.
            for (Candidate.Feed f : Catalog.feeds(10000, true)) {
                if (!f.channelList) continue;
                for (Candidate c : f.streams) {
                    if (probes.containsKey(c.provider) || !c.lang.equals("en")) continue;
                    String name = c.channelName != null ? c.channelName : f.title;
                    if ("espn".equals(Text.network(name))) probes.put(c.provider, c);
                }
            }
            java.util.ArrayList<Candidate> picks = new java.util.ArrayList<>(probes.values());
            picks.sort((x, y) -> x.provider.compareTo(y.provider));
            Diagnostics.add("ESPN stream data, a sample of the sources that carry it", lines, report);
            // Background sniffing stays on only while probing; finally turns it off even if
            // something escapes the per-probe catch.
            Sniffer.background(true);
            try {
                for (Candidate probe : picks) {
                    // A new probe starts only with at least 4 s left: with until at 100000 and now
                    // at 96500, 100500 exceeds it and the loop ends.
                    if (t.stopped || android.os.SystemClock.uptimeMillis() + 4000 > until) break;
                    long t1 = System.currentTimeMillis();
                    String verdict;
                    try {
                        Resolver.Playable p = Resolver.resolve(probe, pool, true);
                        Resolver.probe(p, true);
                        // A damaged result wins first, then an unverified one with its scrubbed
                        // failure, then the verified height and bitrate, where bitrate / 1000
                        // gives kb/s.
                        verdict = p.broken ? "found, but its video arrives damaged" :
                                  !p.probed ? "not verified: " + Telemetry.scrub(300,
                                      Diagnostics.PRIVATE.matcher(String.valueOf(p.probeFailure)).replaceAll("<hidden>")) :
                                  "video data verified \u00b7 " + (p.height > 0 ? p.height + "p" : "picture size not given")
                                      + (p.bitrate > 0 ? " \u00b7 " + p.bitrate / 1000 + " kb/s" : "");
                    } catch (Exception e) {
                        // Matches of the private pattern become <hidden> before Telemetry.scrub
                        // limits the message with 300.
                        verdict = "not available: " + Telemetry.scrub(300,
                                Diagnostics.PRIVATE.matcher(String.valueOf(e.getMessage())).replaceAll("<hidden>"));
                    }
                    // Elapsed time is cut to tenths: 2345 ms becomes 23, which prints as 2.3 s.
                    Diagnostics.add("  " + probe.provider + ": " + verdict + " ("
                            + (System.currentTimeMillis() - t1) / 100 / 10.0 + " s)", lines, report);
                    // Every probed provider is listed in probe order, failures included.
                    synchronized (report) { witness.put(probe.provider); }
                }
            } finally {
                Sniffer.background(false);
            }
            Telemetry.count("diagnostics.test");
            return null; }
        }
    }
}
