/*
 * Finds working base addresses for a streaming service and stores the ones that pass a content
 * check in SharedPreferences. find gathers candidates from one of several sources: TimStreams
 * settings endpoints and mirror lists, the meacsports.com homepage, a fixed list of ppv endings,
 * or a PAGES page scanned with its pattern. It fetches the given path from each candidate and
 * keeps up to two whose body passes looksRight. It then merges them with the stored list for that
 * service. hosts and forget read and edit that stored list. Nothing is read or saved until sp is
 * assigned, and the looked map limits how often each service is searched.
 */
package app.dalnevia.sports;

import android.content.SharedPreferences;
import android.os.SystemClock;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds a provider's current addresses and remembers the ones that answered in the right shape.
 */
public abstract class Discovery {
    /** Per service: the page to harvest hosts from, and the host pattern to look for on it. */
    public static final ConcurrentHashMap<String, String[]> PAGES = new ConcurrentHashMap<>();

    static {
        // Index 0 is the page to fetch and index 1 is a regex fragment; find wraps the fragment in
        // capturing group 1, so the fragment uses only non-capturing groups and group 1 is the
        // whole host.
        PAGES.put("streamfree", new String[]{
                "https://strmfree.link/api/domains",
                "(?:[a-z0-9-]+\\.)*(?:strmfree|streamfree)\\.[a-z]{2,10}"});
        PAGES.put("ntv", new String[]{
                "https://ntvx.link/", "(?:[a-z0-9-]+\\.)*ntv[a-z]*\\.[a-z]{2,10}"});
        PAGES.put("daddy", new String[]{
                "https://daddylive.pk/",
                "(?:[a-z0-9-]+\\.)*(?:thedaddy|dlhd|dlstreams|daddylive)\\.[a-z]{2,10}"});
    }

    /** Subdomains of meacsports.com listed on its homepage. */
    public static final Pattern MEAC_HOST = Pattern.compile(
            "(?i)(?<![a-z0-9.-])((?:[a-z0-9-]+\\.)+meacsports\\.com)(?![a-z0-9.-])");

    /** Top-level domains tried as api.ppv.<ending> and api.ppvs.<ending>. */
    public static final String[] PPV_ENDINGS = {
            "st", "tj", "rw", "ms", "bi", "ug", "pk", "su", "to", "is", "cx", "sx", "tv", "io"};

    /** TimStreams host names as they appear in its settings banner and mirror list. */
    public static final Pattern TIMSTREAMS_HOST = Pattern.compile(
            "(?i)(?<![a-z0-9.-])((?:tim-streams|timstreams|timst)\\.(?:co\\.)?[a-z]{2,10})"
                    + "(?![a-z0-9.-])");

    /**
     * Elapsed-realtime timestamp of the last search per service; it is stored before any network
     * work, so a search that finds nothing still blocks the next one for the full window.
     */
    public static final ConcurrentHashMap<String, Long> looked = new ConcurrentHashMap<>();
    /**
     * Stays null until assigned elsewhere; while it is null, learned returns an empty list and
     * find and forget save nothing.
     */
    public static SharedPreferences sp;

    /** Collects candidate hosts for a service, probes them and remembers up to two that answer. */
    public static ArrayList<String[]> find(String service, String path, HashSet<String> rejected) {
        // Holds {base address, body} pairs; it is returned empty when the service is throttled.
        ArrayList<String[]> out = new ArrayList<>();
        Long previous = looked.get(service);
        long now = SystemClock.elapsedRealtime();
        // Each service is looked up at most once every 30 minutes.
        if (previous != null && now - previous < 30 * 60_000L) return out;
        // Recording the time first means a second call during this search returns empty at once
        // instead of repeating the requests.
        looked.put(service, now);
        ArrayList<String> hosts;
        if (service.equals("timstreams")) {
            // Insertion order is the order hosts were discovered, and duplicates from several
            // bootstraps collapse into one entry.
            LinkedHashSet<String> found = new LinkedHashSet<>();
            Set<String> mirrorsSeen = new LinkedHashSet<>();
            int answered = 0;
            // Stored hosts come first, then the list from Control.mirrors; answered counts
            // attempts, not successes, so at most four bootstraps are contacted.
            for (String bootstrap : hosts("timstreams", Control.mirrors("timstreams", TimStreams.HOSTS))) {
                if (answered++ >= 4 || Thread.currentThread().isInterrupted()) break;
                try {
                    String endpoint = bootstrap.replaceAll("/+$", "") + "/api/settings";
                    String body = Http.page(endpoint, null, 4000).body;
                    found.addAll(timStreamsAddresses(body));
                    JSONObject settings = new JSONObject(body).optJSONObject("settings");
                    if (settings == null
                            || !"TimStreams".equalsIgnoreCase(settings.optString("site_name"))) continue;
                    String mirrors = settings.optString("mirrors_url");
                    URI mirror = new URI(mirrors);
                    String mirrorHost = mirror.getHost();
                    // The mirror page is fetched only if it uses https, its host matches
                    // TIMSTREAMS_HOST, and it has no user info, explicit port or fragment;
                    // mirrorsSeen.add runs last, so only accepted URLs count toward the limit of
                    // two.
                    if ("https".equalsIgnoreCase(mirror.getScheme()) && mirrorHost != null
                            && TIMSTREAMS_HOST.matcher(mirrorHost).matches()
                            && mirror.getUserInfo() == null && mirror.getPort() == -1
                            && mirror.getFragment() == null && mirrorsSeen.size() < 2
                            && mirrorsSeen.add(mirrors)) {
                        addTimStreamsAddresses(found,
                                Http.page(mirrors, null, 4000).body);
                    }
                } catch (Exception ignored) { }
            }
            hosts = new ArrayList<>(found);
        } else if (service.equals("meac")) {
            Set<String> algebraic = new LinkedHashSet<>();
            try {
                String home = Http.get("https://meacsports.com/");
                Matcher listed = MEAC_HOST.matcher(home);
                // The limit of 12 is checked before each match; repeated hosts do not raise the
                // count.
                while (listed.find() && algebraic.size() < 12) {
                    String host = listed.group(1).toLowerCase(Locale.US);
                    algebraic.add("https://" + host);
                }
            } catch (Exception ignored) { }
            hosts = new ArrayList<>(algebraic);
        } else {
            Set<String> algebraic = new LinkedHashSet<>();
            if (service.equals("ppv")) {
                for (String ending : PPV_ENDINGS) {
                    // For each ending, the ppv form is tried before the ppvs form.
                    algebraic.add("https://api.ppv." + ending);
                    algebraic.add("https://api.ppvs." + ending);
                }
                hosts = new ArrayList<>(algebraic);
            } else {
                String[] source = PAGES.get(service);
                // An unknown service gets no candidates but is still throttled and counted as
                // discovery.none.
                if (source == null) {
                    hosts = new ArrayList<>();
                } else {
                    try {
                        // The word boundaries keep the fragment from matching partway through a
                        // longer word.
                        Pattern all = Pattern.compile("(?i)\\b(" + source[1] + ")\\b");
                        Matcher found = all.matcher(Http.get(source[0]));
                        while (found.find() && algebraic.size() < 12) {
                            String host = found.group(1).toLowerCase(Locale.US);
                            algebraic.add("https://" + host);
                        }
                    } catch (Exception ignored) { }
                    hosts = new ArrayList<>(algebraic);
                }
            }
        }
        for (String guess : hosts) {
            if (rejected.contains(guess)) continue;
            try {
                String body = Http.get(guess + path);
                if (looksRight(service, path, body)) out.add(new String[]{guess, body});
            } catch (Exception ignored) { }
            // The search stops after the second accepted host, so later candidates are never
            // requested.
            if (out.size() >= 2) break;
        }
        if (!out.isEmpty()) {
            // New winners come first, followed by earlier stored hosts, up to four in total. For
            // example, winner A with stored [B, A, C, D, E] gives [A, B, C, D].
            ArrayList<String> merged = new ArrayList<>();
            for (String[] result : out) merged.add(result[0]);
            // This uses the same lock as the static synchronized forget, so the stored list is not
            // read and rewritten by both at once.
            synchronized (Discovery.class) {
                for (String remembered : learned(service)) {
                    if (!merged.contains(remembered) && merged.size() < 4) merged.add(remembered);
                }
                if (sp != null) {
                    sp.edit().putString(service, new JSONArray(merged).toString()).apply();
                }
            }
        }
        Telemetry.count((out.isEmpty() ? "discovery.none." : "discovery.found.") + service);
        return out;
    }

    /** Removes the given hosts from the service's learned list. */
    public static synchronized void forget(String service, HashSet<String> hosts) {
        // If nothing is stored or nothing is given, there is nothing to do; if removeAll finds no
        // match, the write is skipped.
        if (sp == null || hosts.isEmpty()) return;
        ArrayList<String> remembered = learned(service);
        if (!remembered.removeAll(hosts)) return;
        sp.edit().putString(service, new JSONArray(remembered).toString()).apply();
    }

    public static String[] hosts(String service, String[] fallback) {
        // Stored hosts take the first positions, and fallback entries already present keep their
        // stored position. For example, stored [B] with fallback [A, B] gives [B, A].
        LinkedHashSet<String> out = new LinkedHashSet<>(learned(service));
        for (String host : fallback) out.add(host);
        return out.toArray(new String[0]);
    }

    public static ArrayList<String> learned(String service) {
        ArrayList<String> out = new ArrayList<>();
        if (sp == null) return out;
        try {
            // A missing key reads as an empty array; if the value does not parse, the list stays
            // empty, and a failure partway through keeps the entries read so far.
            JSONArray remembered = new JSONArray(sp.getString(service, "[]"));
            for (int i = 0; i < remembered.length(); i++) out.add(remembered.getString(i));
        } catch (Exception ignored) { }
        return out;
    }

    /** Accept only JSON/HTML that is plausibly the service before trusting a new domain. */
    public static boolean looksRight(String service, String path, String body) {
        // Null is treated as empty, which fails every parse and substring check below; any service
        // not listed returns false.
        if (body == null) body = "";
        body = body.trim();
        try {
            switch (service) {
                case "streamfree":
                    return new JSONObject(body).optJSONArray("streams") != null;
                case "ntv": {
                    JSONObject page = new JSONObject(body);
                    return page.optBoolean("success") && page.optJSONArray("all") != null;
                }
                case "ppv":
                    return new JSONObject(body).optJSONArray("streams") != null;
                case "daddy":
                    return body.contains("schedule__event");
                case "timstreams":
                    return TimStreams.shaped(path, body);
                case "meac":
                    return body.contains("MEAC Network") && body.contains("webtv-assets");
            }
        } catch (Exception ignored) { }
        return false;
    }

    public static boolean shaped(String service, String path, String body) {
        if (body == null) return false;
        int first = 0;
        // Only the first 512 characters are scanned for the opening character; an empty or
        // all-whitespace prefix leaves opening as 0, which fails the { and [ checks.
        while (first < body.length() && first < 512 && Character.isWhitespace(body.charAt(first))) {
            first++;
        }
        char opening = first < body.length() && first < 512 ? body.charAt(first) : 0;
        switch (service) {
            case "streamfree":
            case "ppv":
                return opening == '{' && body.contains("\"streams\"");
            case "streamgate":
                return opening == '{' && body.contains("\"data\"");
            case "streamcenter":
                return opening == '[';
            case "futbolx":
                return opening == '{' && body.contains("\"categories\"");
            case "ntv":
                return opening == '{' && body.contains("\"all\"");
            case "daddy":
                return body.contains("schedule__day");
            case "roxie":
                return body.contains("const STREAMS");
            case "tvnow":
                return opening == '{' && body.contains("\"channels\"");
            case "cdnlive":
                // The path prefix picks which key a sports response must contain.
                boolean sports = path.startsWith("/api/v1/events/sports/");
                String shape = sports ? "\"cdn-live-tv\"" : "\"channels\"";
                return opening == '{' && body.contains(shape);
            case "timstreams":
                return TimStreams.shaped(path, body);
        }
        // Unlike looksRight, a service not listed here is accepted.
        return true;
    }

    /**
     * Returns an empty list when the body is not TimStreams settings or does not parse; otherwise
     * it returns hosts from banner_text and then mirrors_url, at most 12.
     */
    public static ArrayList<String> timStreamsAddresses(String body) {
        LinkedHashSet<String> found = new LinkedHashSet<>();
        try {
            JSONObject settings = new JSONObject(body).optJSONObject("settings");
            if (settings == null
                    || !"TimStreams".equalsIgnoreCase(settings.optString("site_name"))) {
                return new ArrayList<>(found);
            }
            addTimStreamsAddresses(found, settings.optString("banner_text"));
            addTimStreamsAddresses(found, settings.optString("mirrors_url"));
        } catch (Exception ignored) { }
        return new ArrayList<>(found);
    }

    public static void addTimStreamsAddresses(LinkedHashSet<String> out, String body) {
        Matcher listed = TIMSTREAMS_HOST.matcher(body);
        // The limit of 12 applies to the whole shared set, so hosts already in out reduce how many
        // this call can add.
        while (listed.find() && out.size() < 12) {
            out.add("https://" + listed.group(1).toLowerCase(Locale.US));
        }
    }
}
