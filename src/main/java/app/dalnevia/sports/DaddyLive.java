/*
 * Resolves a live-channel candidate to something playable by trying, in order, a casting route
 * through CdnLive, a player stream name, a freshly scraped player route and a freshly scraped
 * casting route. When all of these fail, it records a six-minute cooldown. Routes found on stream
 * pages are cached in routes under a key built from site, kind and channel. The cache is persisted
 * to shared preferences and restored once by init. Cache writers and the in-flight lookup table
 * share the DaddyLive.class monitor. Cooldowns live only in memory and are timed on the
 * elapsed-realtime clock, while routes carry wall-clock stamps so they survive restarts.
 */
package app.dalnevia.sports;

import android.net.Uri;
import android.os.SystemClock;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DaddyLive {
    /**
     * Matches a path ending in /stream-N.php where N has 1 to 6 digits; for path "/stream-123.php"
     * group 1 is "123".
     */
    public static final Pattern CHANNEL = Pattern.compile("/stream-(\\d{1,6})\\.php$");
    /**
     * Captures the src value of an iframe tag in single or double quotes, ignoring case; the value
     * may not contain quotes or angle brackets.
     */
    public static final Pattern FRAME = Pattern.compile("<iframe\\b[^>]*\\bsrc\\s*=\\s*[\"']([^\"'<>]+)[\"']", Pattern.CASE_INSENSITIVE);
    /**
     * Route cache keyed by routeKey; capped at 512 entries by rememberRoute.
     */
    public static final ConcurrentHashMap<String, DaddyLive.Route> routes = new ConcurrentHashMap();
    /**
     * Cooldown deadlines keyed by cooldownKey, as SystemClock.elapsedRealtime values; never
     * persisted.
     */
    public static final ConcurrentHashMap<String, Long> missingUntil = new ConcurrentHashMap();
    /**
     * In-flight lookups keyed by routeKey; a plain HashMap, so every access in this file happens
     * while holding the DaddyLive.class monitor.
     */
    public static final HashMap<String, FutureTask<String>> looking = new HashMap();
    /**
     * Two worker threads and a 32-slot queue; once both are busy and the queue is full, execute
     * throws and discoverRoute reports Sniffer.Busy.
     */
    public static final ThreadPoolExecutor lookups = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(32), App.quiet("dalnevia-routes"));
    /**
     * Set by init under its class lock so restoring from preferences is attempted at most once.
     */
    public static boolean loaded;

    public static boolean supports(String url) {
        String channelId = channelId(url);
        // A channel of all zeros such as "0" or "000" is treated as unsupported.
        return channelId != null && !channelId.matches("0+");
    }

    /**
     * Returns the digits from an http or https URL with a host whose path matches CHANNEL,
     * otherwise null; malformed URLs yield null instead of throwing.
     */
    public static String channelId(String url) {
        String host;
        if (url == null) {
            return null;
        }
        try {
            URI create = URI.create(url);
            String scheme = create.getScheme();
            if (!("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
                return null;
            }
            host = create.getHost();
            if (host != null) {
                host = create.getPath();
                if (host != null) {
                    Matcher matcher = CHANNEL.matcher(host);
                    if (matcher.find()) {
                        return matcher.group(1);
                    }
                }
            }
            return null;
        } catch (IllegalArgumentException unused) {
            return null;
        }
    }

    /**
     * Only kind 16 candidates can be reported unavailable here; every other kind returns false.
     */
    public static boolean unavailable(Candidate candidate) {
        if (candidate.kind != 16) {
            return false;
        }
        String url = candidate.url;
        if (!supports(url)) {
            return true;
        }
        if (Verifier.dead(candidate) || Health.recentlyFailed(candidate)) {
            return true;
        }
        // The key includes the current site and Control.serial, so changing either leaves earlier
        // cooldowns unmatched.
        String cooldownKey = cooldownKey(channelId(url));
        ConcurrentHashMap concurrentHashMap = missingUntil;
        Long until = (Long) concurrentHashMap.get(cooldownKey);
        if (until == null) {
            return false;
        }
        if (SystemClock.elapsedRealtime() < until.longValue()) {
            return true;
        }
        // The two-argument remove drops the entry only if it still holds the expired value, so a
        // newer cooldown written meanwhile survives.
        concurrentHashMap.remove(cooldownKey, until);
        return false;
    }

    /**
     * Builds a key such as site + "/" + serial + "/" + "123"; it is used only for missingUntil.
     */
    public static String cooldownKey(String channelId) {
        return site() + "/" + Control.serial() + "/" + channelId;
    }

    public static String site() {
        // Uses the first configured mirror, or the first built-in entry when none is configured,
        // and strips trailing slashes so paths can be appended with a single "/".
        String[] mirrors = Control.mirrors("daddy", Providers.DADDY);
        String site;
        if (mirrors.length == 0) {
            site = Providers.DADDY[0];
        } else {
            site = mirrors[0];
        }
        return site.replaceAll("/+$", "");
    }

    /**
     * Throws Resolver.Unplayable when the candidate is cooling down or every route fails; an
     * IOException is rethrown only when the thread was interrupted, and otherwise just marks that
     * route failed.
     */
    public static Resolver.Playable resolve(Candidate candidate) throws Exception {
        Resolver.Playable playable;
        // Restores persisted routes before the first cache read.
        init();
        if (unavailable(candidate)) {
            throw new Resolver.Unplayable("DaddyLive feed is unavailable; skipping its retry cooldown");
        } else if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        } else {
            String url = candidate.url;
            String channelId = channelId(url);
            String site = site();
            String castingRoute = (String) Control.channels("daddy").get(channelId);
            String cooldownKey = cooldownKey(channelId);
            // A configured channel value is used as the casting route only if CdnLive accepts it;
            // otherwise a fresh cached casting route is used.
            if (!CdnLive.supports(castingRoute)) {
                castingRoute = knownRoute(site, channelId, true);
            }
            if (castingRoute != null) {
                try {
                    playable = CdnLive.resolve(castingRoute, site + "/", candidate.agent);
                    if (playable != null) {
                        return playable;
                    }
                } catch (IOException e) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw e;
                    }
                }
                // Reached when the casting route returned null or threw without interruption.
                routeFailed(site, channelId, true);
            }
            String lookupId = channelId(url);
            String playerRoute = null;
            if (lookupId != null) {
                String mapped = (String) Control.channels("daddy").get(lookupId);
                if (mapped != null) {
                    // A configured value that is not a bare stream name is ignored, and the cache
                    // and built-in table are not consulted in that case.
                    if (mapped.matches("[A-Za-z0-9_-]{1,80}")) {
                        playerRoute = mapped;
                    }
                } else {
                    mapped = knownRoute(site(), lookupId, false);
                    if (mapped != null) {
                        playerRoute = mapped;
                    } else {
                        // Built-in player streams for channels without a configured or cached route
                        switch (lookupId) {
                            case "40":
                                playerRoute = "TENNISCHANNEL";
                                break;
                            case "44":
                                playerRoute = "ESPN";
                                break;
                            case "45":
                                playerRoute = "ESPN2";
                                break;
                            case "46":
                                playerRoute = "skysportstennisuk";
                                break;
                            case "60":
                                playerRoute = "SkySportsF1";
                                break;
                            case "343":
                                playerRoute = "USANETEAST";
                                break;
                            case "406":
                                playerRoute = "SPORTSNETONTARIO";
                                break;
                            case "407":
                                playerRoute = "SPORTSNETWEST";
                                break;
                            case "408":
                                playerRoute = "SPORTSNETEAST";
                                break;
                            case "409":
                                playerRoute = "SPORTSNET360";
                                break;
                            case "411":
                                playerRoute = "SPORTSNETONE";
                                break;
                            case "432":
                                playerRoute = "ARENASPORT1HR";
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            if (playerRoute != null) {
                try {
                    return Resolver.wideChannel("/player/" + playerRoute);
                } catch (IOException | Resolver.Unplayable e) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw e;
                    }
                    routeFailed(site, channelId, false);
                }
            }
            try {
                String discovered = discoverRoute(site, channelId, false);
                // Skips a discovered name equal to the one just tried, so a route is not played
                // twice.
                if (discovered != null && !discovered.equals(playerRoute)) {
                    return Resolver.wideChannel("/player/" + discovered);
                }
            } catch (IOException | Resolver.Unplayable e) {
                if (Thread.currentThread().isInterrupted()) {
                    throw e;
                }
                routeFailed(site, channelId, false);
            }
            try {
                String discovered = discoverRoute(site, channelId, true);
                // The same check against the casting route already attempted above.
                if (discovered != null && !discovered.equals(castingRoute)) {
                    Resolver.Playable resolve = CdnLive.resolve(discovered, site + "/", candidate.agent);
                    if (resolve != null) {
                        return resolve;
                    }
                    routeFailed(site, channelId, true);
                }
            } catch (IOException | Resolver.Unplayable e) {
                if (Thread.currentThread().isInterrupted()) {
                    throw e;
                } else {
                    routeFailed(site, channelId, true);
                }
            }
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            // Before adding the new cooldown, entries are pruned with a predicate built from the
            // current time, so the map does not only grow.
            long elapsedRealtime = SystemClock.elapsedRealtime();
            missingUntil.values().removeIf(new Tube$$ExternalSyntheticLambda1(5, elapsedRealtime));
            // Six minutes on the elapsed-realtime clock; unavailable rejects this channel until
            // then.
            missingUntil.put(cooldownKey, Long.valueOf(360000 + elapsedRealtime));
            throw new Resolver.Unplayable("No working DaddyLive native alternate");
        }
    }

    /**
     * Returns a fresh cached route, or else joins or starts one background page lookup for this
     * key and waits up to 8 s. Throws Sniffer.Busy on timeout or a full queue. Null means no route
     * was found.
     */
    public static String discoverRoute(String site, String channel, boolean casting) throws Exception {
        // The task is looked up and created under the class lock, so concurrent callers for the
        // same key share one fetch.
        FutureTask futureTask;
        String routeKey = routeKey(site, channel, casting);
        synchronized (DaddyLive.class) {
            DaddyLive.Route route = (DaddyLive.Route) routes.get(routeKey);
            // Thirty minutes for a good route, six for a failed one.
            int maxAge = 1800000;
            if (route != null && route.failed) {
                maxAge = 360000;
            }
            if (fresh(route, (long) maxAge)) {
                return route.address;
            }
            futureTask = (FutureTask) looking.get(routeKey);
            if (futureTask == null) {
                final long serial = Control.serial();
                // If the queued task has not started within 8 s of being created, it throws
                // Sniffer.Busy instead of fetching, because its original waiter has already timed
                // out.
                final long deadline = SystemClock.elapsedRealtime() + 8000;
                // Reads the stream page once and remembers the route it links to, or a failed route.
                Callable<String> lookup = () -> {
                    if (SystemClock.elapsedRealtime() >= deadline) {
                        throw new Sniffer.Busy("DaddyLive route lookup still pending");
                    }
                    String found = null;
                    try {
                        // Fetches the casting or player stream page with a 6 s timeout, sending
                        // the site root as the referer header argument.
                        HttpPage page = Http.page(site + (casting ? "/casting/stream-" : "/player/stream-") + channel + ".php", Resolver.headers(site + "/", null), 6000);
                        if (casting) {
                            Matcher matcher = DaddyLive.FRAME.matcher(page.body);
                            // In casting mode, the first iframe source that CdnLive accepts wins,
                            // after "&amp;" is turned back into "&".
                            while (matcher.find()) {
                                String frame = matcher.group(1).replace("&amp;", "&");
                                if (CdnLive.supports(frame)) {
                                    found = frame;
                                    break;
                                }
                            }
                        } else {
                            found = DaddyLive.wideFrame(page.body);
                        }
                        // On interruption nothing is cached, so a cancelled lookup does not record
                        // a failure.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException();
                        }
                        DaddyLive.rememberRoute(routeKey, found, serial);
                        return found;
                    } catch (IOException e) {
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException();
                        }
                        // A fetch error is cached as a null, failed route, which blocks refetching
                        // for six minutes.
                        DaddyLive.rememberRoute(routeKey, null, serial);
                        return found;
                    }
                };
                futureTask = new Catalog$1(lookup, routeKey, 1);
                // Registered before execute so callers arriving meanwhile join this task; it is
                // removed again if the pool rejects it.
                looking.put(routeKey, futureTask);
                try {
                    lookups.execute(futureTask);
                } catch (RejectedExecutionException unused) {
                    looking.remove(routeKey, futureTask);
                    throw new Sniffer.Busy("DaddyLive route lookup still pending");
                }
            }
        }
        try {
            // Waits outside the lock so lookups for other keys are not blocked; a timeout leaves
            // the task running and does not cancel it.
            return (String) futureTask.get(8000, TimeUnit.MILLISECONDS);
        } catch (TimeoutException unused2) {
            throw new Sniffer.Busy("DaddyLive route lookup still pending");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Passes the lookup's own exception, such as Sniffer.Busy or InterruptedException, to
            // the caller.
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw new IOException("DaddyLive route discovery failed");
        }
    }

    /**
     * Cache-only form of discoverRoute's first step: it never starts a fetch, and returns null for
     * a missing or stale entry or a cached miss.
     */
    public static String knownRoute(String site, String channel, boolean casting) {
        DaddyLive.Route route = (DaddyLive.Route) routes.get(routeKey(site, channel, casting));
        int maxAge = 1800000;
        if (route != null && route.failed) {
            maxAge = 360000;
        }
        if (fresh(route, (long) maxAge)) {
            return route.address;
        }
        return null;
    }

    public static String routeKey(String site, String channel, boolean casting) {
        return site + (casting ? "/casting/" : "/player/") + channel;
    }

    /**
     * A route counts as fresh only if its serial equals Control.serial and its wall-clock age is
     * in [0, maxAge); for example, a route stamped 10 minutes ago is fresh as a success but stale
     * once marked failed. A stamp in the future gives a negative age and is rejected.
     */
    public static boolean fresh(DaddyLive.Route route, long maxAge) {
        long age = -1;
        if (route != null) {
            age = System.currentTimeMillis() - route.at;
        }
        return route != null && route.serial == Control.serial() && age >= 0 && age < maxAge;
    }

    /**
     * Runs on lookup threads; sharing the class monitor with discoverRoute and routeFailed keeps
     * eviction, insertion and save consistent.
     */
    public static synchronized void rememberRoute(String key, String address, long serial) {
        ConcurrentHashMap<String, DaddyLive.Route> concurrentHashMap = routes;
        concurrentHashMap.entrySet().removeIf(new Tube$$ExternalSyntheticLambda6(6));
        // At 512 entries, inserting a new key first evicts the entry with the smallest timestamp;
        // replacing an existing key evicts nothing.
        if (concurrentHashMap.size() >= 512 && !concurrentHashMap.containsKey(key)) {
            String oldestKey = null;
            long oldestAt = Long.MAX_VALUE;
            for (Map.Entry<String, DaddyLive.Route> entry : concurrentHashMap.entrySet()) {
                if (entry.getValue().at < oldestAt) {
                    oldestKey = entry.getKey();
                    oldestAt = entry.getValue().at;
                }
            }
            if (oldestKey != null) {
                DaddyLive.routes.remove(oldestKey);
            }
        }
        // A null address is stored as failed, which marks a cached miss.
        DaddyLive.routes.put(key, new DaddyLive.Route(System.currentTimeMillis(), serial, address, address == null));
        save();
    }

    /**
     * Marks an existing good route as failed while keeping its original timestamp, so it expires
     * six minutes after it was found; for example, a route found 10 minutes ago becomes stale at
     * once. A missing or already failed entry is left alone.
     */
    public static synchronized void routeFailed(String site, String channel, boolean casting) {
        String routeKey = routeKey(site, channel, casting);
        ConcurrentHashMap<String, DaddyLive.Route> concurrentHashMap = routes;
        DaddyLive.Route route = concurrentHashMap.get(routeKey);
        if (route != null && !route.failed) {
            concurrentHashMap.put(routeKey, new DaddyLive.Route(route.at, route.serial, route.address, true));
            save();
        }
    }

    public static synchronized void init() {
        if (!loaded && App.context != null) {
            // Set before parsing, so corrupt stored data is not reparsed on every call; any
            // exception ends the load and keeps the entries read so far.
            loaded = true;
            try {
                String saved = App.context.getSharedPreferences("daddy-routes", 0).getString("routes", "[]");
                JSONArray jSONArray = new JSONArray(saved);
                for (int i = 0; i < jSONArray.length() && i < 512; i++) {
                    JSONObject jSONObject = jSONArray.getJSONObject(i);
                    String key = jSONObject.getString("key");
                    String address = jSONObject.optString("address", null);
                    // Entries whose key does not look like an https site plus /player/ or
                    // /casting/ and a 1 to 6 digit channel are skipped, as are addresses
                    // publicRoute rejects.
                    if (!key.matches("https://[A-Za-z0-9.-]+/(?:player|casting)/[0-9]{1,6}")) {
                    } else if (publicRoute(address)) {
                        long at = jSONObject.getLong("at");
                        long serial = jSONObject.getLong("serial");
                        // Older records without a failed flag count as failed when they have no
                        // address.
                        boolean optBoolean = jSONObject.optBoolean("failed", address == null);
                        DaddyLive.Route route = new DaddyLive.Route(at, serial, address, optBoolean);
                        if (fresh(route, optBoolean ? 360000L : 1800000L)) {
                            // putIfAbsent keeps any route already cached in memory over the stored
                            // one.
                            routes.putIfAbsent(key, route);
                        }
                    }
                }
            } catch (java.lang.Exception unused) {
            }
        }
    }

    /**
     * Rewrites the whole cache as a JSON array, filtered through publicRoute; apply writes
     * asynchronously.
     */
    public static void save() {
        if (App.context != null) {
            JSONArray jSONArray = new JSONArray();
            for (Map.Entry<String, DaddyLive.Route> entry : routes.entrySet()) {
                DaddyLive.Route route = entry.getValue();
                if (publicRoute(route.address)) {
                    JSONObject jSONObject = new JSONObject();
                    try {
                        jSONObject.put("key", entry.getKey()).put("at", route.at).put("serial", route.serial).put("failed", route.failed);
                        if (route.address != null) {
                            jSONObject.put("address", route.address);
                        }
                        jSONArray.put(jSONObject);
                    } catch (JSONException unused) {
                    }
                }
            }
            App.context.getSharedPreferences("daddy-routes", 0).edit().putString("routes", jSONArray.toString()).apply();
        }
    }

    // Only stream names and free, code-less CdnLive player links may be stored.
    public static boolean publicRoute(String address) {
        // Accepts null and bare stream names of 1 to 80 word characters or dashes. A CdnLive
        // address of at most 1024 characters is accepted only with the player API path and a query
        // of name, code, user and plan alone, where code is empty, user has one fixed value and
        // plan is "free". For example, a query of only a plan=free pair passes, while any
        // non-empty code fails.
        if (address == null || address.matches("[A-Za-z0-9_-]{1,80}")) {
            return true;
        }
        if (CdnLive.supports(address) && address.length() <= 1024) {
            URI create = URI.create(address);
            if (!create.getPath().matches("/api/v1/channels/player/?")) {
                return false;
            }
            String rawQuery = create.getRawQuery();
            if (rawQuery == null) {
                return true;
            }
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                if (!parts[0].matches("name|code|user|plan")) {
                    return false;
                }
                String value;
                if (parts.length > 1) {
                    value = parts[1];
                } else {
                    value = "";
                }
                if ((parts[0].equals("code") && !value.isEmpty()) || ((parts[0].equals("user") && !value.equals("cdnlivetv")) || (parts[0].equals("plan") && !value.equals("free")))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the stream query parameter of the first iframe whose src is https on one fixed host,
     * has no user info and has path /daddy.php, and whose stream value is a bare name; unparsable
     * sources are skipped.
     */
    public static String wideFrame(String html) {
        Matcher matcher = FRAME.matcher(html);
        while (matcher.find()) {
            try {
                String src = matcher.group(1).replace("&amp;", "&");
                URI create = URI.create(src);
                if ("https".equals(create.getScheme()) && "wideiptv.top".equalsIgnoreCase(create.getHost()) && create.getUserInfo() == null && "/daddy.php".equals(create.getPath())) {
                    String stream = Uri.parse(src).getQueryParameter("stream");
                    if (stream != null && stream.matches("[A-Za-z0-9_-]{1,80}")) {
                        return stream;
                    }
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    /**
     * Immutable cache entry: at is a wall-clock millisecond stamp, serial is the Control.serial
     * value at lookup time, a null address means nothing was found, and failed shortens freshness
     * to six minutes.
     */
    public static final class Route {
        public final String address;
        public final long at;
        public final boolean failed;
        public final long serial;

        public Route(long at, long serial, String address, boolean failed) {
            this.at = at;
            this.serial = serial;
            this.address = address;
            this.failed = failed;
        }
    }
}
