/*
 * Finds a full-highlights clip and a condensed-game clip for a finished game. MLB and NHL use
 * their public stats and score APIs, the other leagues search YouTube, and NFL falls back to an
 * nfl.com video page. find is the entry point: it serves a fresh entry from found, or else takes a
 * per-game lock and calls look. look sends the game to mlb, nhl, tube or nfl, which fill a full
 * list and a condensed list, and keeps the first of each. Fetched schedule days, NFL weekly search
 * pools and results live in static concurrent maps with their own lifetimes, and condensed may
 * then queue a background lookup for a one-item NFL result.
 */
package app.dalnevia.sports;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dalnevia.sports.Schedule.Game;
import app.dalnevia.sports.Schedule.Team;

/** Finds the full-highlights and condensed-game videos of a finished game. */
public abstract class FullHighlights {

    /**
     * Results by game id, stored by look and judged fresh by current; look drops entries older
     * than six hours each time it stores one.
     */
    public static final ConcurrentHashMap<String, FullHighlights.Found> found = new ConcurrentHashMap<>();
    /** Keys with a search under way. The caller checks `found` before it ever gets here,
     *  so two callers can both see "not found" and both go looking — this makes the
     *  second one wait for the first instead of searching twice. */
    public static final ConcurrentHashMap<String, Object> looking = new ConcurrentHashMap<>();
    /** Keys whose background lookup for more clips has been started. */
    public static final ConcurrentHashMap.KeySetView<String, Boolean> extra = ConcurrentHashMap.newKeySet();
    /**
     * elapsedRealtime at which condensed last started a background lookup for each game; entries
     * older than two hours are dropped whenever a new one starts.
     */
    public static final ConcurrentHashMap<String, Long> extraAt = new ConcurrentHashMap<>();
    /**
     * Three worker threads that run the background lookups queued by condensed.
     */
    public static final ExecutorService extraWork = java.util.concurrent.Executors.newFixedThreadPool(
            3, App.quiet("dalnevia-condensed"));
    public static final ExecutorService ahead = java.util.concurrent.Executors.newFixedThreadPool(
            3, App.quiet("dalnevia-full-ahead"));
    public static final ConcurrentHashMap.KeySetView<String, Boolean> queued = ConcurrentHashMap.newKeySet();

    /**
     * Group 1 is the body of a script tag whose id starts with video-config-, which nfl parses as
     * JSON; DOTALL lets the body span lines and the lazy match stops at the first closing tag.
     */
    public static final java.util.regex.Pattern NFL_CONFIG = java.util.regex.Pattern.compile(
            "<script[^>]+id=\"video-config-[^\"]+\"[^>]*>(.*?)</script>",
            java.util.regex.Pattern.DOTALL);

    /** The official league highlight channels. */
    public static final java.util.HashMap<String,String> CHANNELS = new java.util.HashMap<>();
    static {
        // Keyed by Game.group; pick counts a video as official only if it carries this channel,
        // and groups with no entry here fall back to COLLEGE or verified school channels.
        CHANNELS.put("nfl",  "UCDVYQ4Zhbm3S2dlz7P1GBDg");      // NFL
        CHANNELS.put("nba",  "UCWJ2lWNubArHWmf3FIHbfcQ");      // NBA
        CHANNELS.put("wnba", "UCO9a_ryN_l7DIDS-VIt-zmw");      // WNBA
    }
    /** College sports channels accepted as official. */
    public static final java.util.HashSet<String> COLLEGE = new java.util.HashSet<>(java.util.Arrays.asList(
            "UCzRWWsFjqHk1an4OnVPsl9g","UCiWLfSweyRNmLpgEHekhoAg","UCwNqHDsnBCKT-olwJwIFyfg",
            "UCLzocFrP98gfI5W2LD7Ux-w","UCja8sZ2T4ylIqjggA1Zuukg","UCqZQlzSHbVJrwrn5XvzrzcA",
            "UC4LeRw7pIZ_kseS4Krn_DQA","UCXnslB_TwYqScBRf4bPf3vA","UC60q_WUDde_NK-ze3frvtiA",
            "UC0hy7TcR1gGD8nQBqrF2FaA","UCLnfOCTbfqMy_3ah8OmTHEQ","UCL0lloeftexqjO8DXVMkOkA",
            "UC-En6dgdJQw9sQxOtuRstJQ","UCwRkms-Zb61HtMDIjmKofmw","UC0sLKQlVhFkLxCox3kR3m2w",
            "UCtxdtF8iCxZw593FSUIPrxg","UCAcXdiimhsuivSn2PxtsRFw","UCKjEtnnXEHsXE9IvCb92V7g",
            "UCpiOTTxIB7VvB4N4LIYMhVw","UCoSWzf_ulcGuOkfIO2c6bwA"));
    /**
     * Titles with any of these whole words are skipped by pick, since such videos cover the game
     * without being its highlights; matching ignores case.
     */
    public static final java.util.regex.Pattern NOT_THE_GAME = java.util.regex.Pattern.compile(
            "(?i)\\b(preview|best plays|top plays|every |all goals|reaction|react|press conference|postgame|mic'd|ending|breakdown|film study|recap from)\\b");
    /**
     * Title prefix of the NBA playlist that tube looks for on the league channel.
     */
    public static final java.util.regex.Pattern NIGHTLY =
            java.util.regex.Pattern.compile("^Nightly Full Game Highlights", java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * For "Sept. 8, 2024" group 1 is "sep", group 2 "8" and group 3 "2024"; the [a-z]* absorbs the
     * rest of a long month name, so pick can compare against a "MMM d yyyy" date.
     */
    public static final java.util.regex.Pattern NAMED_DAY = java.util.regex.Pattern.compile(
            "(?i)\\b(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*\\.? (\\d{1,2}),? (\\d{4})\\b");
    /** Results of the NFL weekly searches, by search key. */
    public static final ConcurrentHashMap<String, FullHighlights.Pool> pools = new ConcurrentHashMap<>();
    /** Hosts the nfl.com video page loads besides its own. */
    public static final java.util.HashSet<String> NFL_EXTRA = new java.util.HashSet<>(java.util.Arrays.asList(
            "assets.adobedtm.com", "sedge.nfl.com",
            "cdn.cookielaw.org", "geolocation.onetrust.com",
            "cdn.onesignal.com", "onesignal.com",
            "news.google.com", "www.gstatic.com",
            "static.adsafeprotected.com", "pixel.adsafeprotected.com",
            "pzapi-kg.com"));

    /**
     * A new formatter per call, because SimpleDateFormat is not safe to share between threads;
     * fixing the zone to New York makes a 10 pm Eastern start still format as that evening's date
     * even after UTC has rolled over.
     */
    public static String date(long ms, String pattern) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(pattern,
                Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        return f.format(new Date(ms));
    }

    /** When an NFL game has exactly one item, starts a background lookup for more clips,
     *  at most once every twenty minutes per game. */
    public static void condensed(String id, org.json.JSONArray items) {
        // Acts only when exactly one item was found.
        if (items.length() == 0 || items.length() > 1) return;
        java.util.regex.Pattern button = Condensed.BUTTON;
        // The "condensed" switch in the highlights config counts as on when absent.
        if (!Control.highlights().optBoolean("condensed", true)) return;
        Catalog.Entry entry = Catalog.find(id);
        Game game = entry != null
                ? entry.game
                : Highlights.listed.get(id);
        if (game == null || !game.group.equals("nfl")) return;
        long now = android.os.SystemClock.elapsedRealtime();
        Long last = extraAt.get(id);
        // A lookup started under twenty minutes ago blocks a new one for the same game.
        if (last != null && now - last < 20 * 60_000L) return;
        // add returns false when the id is already in extra, so a second start is refused for as
        // long as the id stays there.
        if (!extra.add(id)) return;
        extraAt.put(id, now);
        // Keeps extraAt from growing by dropping games not started in the last two hours.
        extraAt.values().removeIf(at -> now - at > 2 * 60 * 60_000L);
        extraWork.execute(new SyncUiTask(game, id, 7));
    }

    /** Fetched schedule pages by URL, shared by every game looking at the same day. */
    public static final ConcurrentHashMap<String, FullHighlights.Day> days = new ConcurrentHashMap<>();
    /**
     * One lock object per URL being fetched; day removes it again in its finally block.
     */
    public static final ConcurrentHashMap<String, Object> dayLocks = new ConcurrentHashMap<>();

    /**
     * Freshness depends on the result: six hours when it has items, two minutes for an empty
     * result when found0 is set, otherwise noneFor. For example, an empty result five minutes old
     * for a game that began three hours ago is still current, because noneFor gives ten minutes.
     */
    public static boolean current(FullHighlights.Found f, boolean found0) {
        return f != null && android.os.SystemClock.elapsedRealtime() - f.at
                < (f.items.length() > 0 ? 6L * 60 * 60_000
                    : found0 ? 2 * 60_000L : noneFor(f));
    }

    /**
     * Returns a schedule page body, refetched only after two minutes, so all games on the same
     * date share one request.
     */
    public static String day(String url) throws IOException {
        FullHighlights.Day d = days.get(url);
        // Fast path without any lock when the cached copy is fresh.
        if (d != null && android.os.SystemClock.elapsedRealtime() - d.at < 2 * 60_000L) return d.body;
        // Callers for the same URL share one lock, so concurrent callers wait for a single fetch
        // instead of each making one.
        Object lock = dayLocks.computeIfAbsent(url, k -> new Object());
        synchronized (lock) {
            try {
                long now = android.os.SystemClock.elapsedRealtime();
                d = days.get(url);
                // Checks again under the lock, since the thread that held it before may just have
                // stored the page.
                if (d != null && now - d.at < 2 * 60_000L) return d.body;
                String body = Http.get(url);
                // Pages older than a day are pruned before the new one is stored.
                days.values().removeIf(old -> now - old.at > 24 * 60 * 60_000L);
                days.put(url, new FullHighlights.Day(now, body));
                return body;
            } finally {
                // The two-argument remove drops the mapping only if it still holds this lock; a
                // thread already waiting on the old lock then finds the fresh cache entry on its
                // recheck.
                dayLocks.remove(url, lock);
            }
        }
    }

    /**
     * Returns the items for a game, searching only when the stored result is stale; found0
     * shortens the life of an empty result to two minutes.
     */
    public static org.json.JSONArray find(String id, boolean found0) {
        FullHighlights.Found hit = found.get(id);
        org.json.JSONArray items;
        if (current(hit, found0)) {
            items = hit.items;
        } else {
            Object lock = looking.computeIfAbsent(id, k -> new Object());
            synchronized (lock) {
                try {
                    // Checks again under the lock, so a caller that waited behind another search
                    // reuses its result instead of calling look a second time.
                    hit = found.get(id);
                    items = current(hit, found0) ? hit.items : look(id);
                } finally {
                    looking.remove(id, lock);
                }
            }
        }
        // Runs on both the cached and the searched path, so a one-item NFL result can still
        // trigger the background lookup.
        condensed(id, items);
        return items;
    }

    /**
     * Turns a clock string into seconds: "1:02:05" gives 3600 + 120 + 5 = 3725, "12:34" gives 754,
     * and null or anything CLOCK rejects gives 0.
     */
    public static int hms(String s) {
        s = s == null ? "" : s.trim();
        Matcher m = CLOCK.matcher(s);
        if (!m.find()) return 0;
        int out = 0;
        if (m.group(1) != null) out += Integer.parseInt(m.group(1)) * 3600;
        out += Integer.parseInt(m.group(2)) * 60;
        out += Integer.parseInt(m.group(3));
        return out;
    }

    /**
     * Base shape of every returned item; callers then add "video", "url" or "hls"/"mp4" according
     * to kind.
     */
    public static JSONObject item(String kind, String label, String title, int sec, String thumb) {
        return Qr.of("kind", kind, "label", label, "title", Text.clean(title),
                "duration", sec, "thumb", thumb);
    }

    /**
     * Fills in a missing or zero duration by asking Tube.play about the item's "video" id; tube's
     * feed step calls it, since feed entries carry no length.
     */
    public static void length(JSONObject item) {
        if (item.optInt("duration") > 0) return;
        try {
            Qr.put(item, "duration", Tube.play(item.optString("video")).seconds);
        } catch (Exception ignored) {}    // the duration stays unknown
    }

    public static JSONArray look(String id) {
        long at = android.os.SystemClock.elapsedRealtime();
        Catalog.Entry known = Catalog.find(id);
        Game game = known != null ? known.game : Highlights.listed.get(id);
        JSONArray out = new JSONArray();
        // Only finished ("post") games with both teams known, in a league not switched off, are
        // searched; any other game still gets an empty result stored below.
        if (game != null && game.home != null && game.away != null
                && "post".equals(game.state) && !off(game.group)) {
            ArrayList<JSONObject> full = new ArrayList<>(), condv = new ArrayList<>();
            try {
                switch (game.group) {
                    // NFL tries YouTube first and falls back to the nfl.com page only when YouTube
                    // gave no full highlights.
                    case "nfl" -> {
                        tube(game, full, condv);
                        if (full.isEmpty()) nfl(game, full);
                    }
                    case "mlb" -> mlb(game, full, condv);
                    case "nhl" -> nhl(game, full, condv);
                    case "nba", "wnba", "ncaaf", "ncaab" -> tube(game, full, condv);
                }
            } catch (Exception e) {Log.w("DalneviaHighlights", id + ": " + e);}
            // The result holds at most two items, full highlights first, then the condensed game.
            if (!full.isEmpty()) out.put(full.get(0));
            if (!condv.isEmpty()) out.put(condv.get(0));
            switch (game.group) {
                case "mlb", "nba", "nfl", "nhl", "wnba", "ncaaf", "ncaab"
                        -> Telemetry.count((out.length() > 0 ? "highlights.full.found."
                        : "highlights.full.none.") + game.group);
                default -> {}
            }
        }
        found.values().removeIf(f -> at - f.at > 6L * 60 * 60_000);
        // An unknown game is stored with start 0, which makes noneFor keep the empty result for
        // ten minutes.
        found.put(id, new FullHighlights.Found(at, game != null ? game.start : 0, out));
        return out;
    }

    /**
     * Matches the game in MLB's schedule for its New York date, then picks clips from that game's
     * content feed.
     */
    public static void mlb(Game game, ArrayList<JSONObject> full,
                                  ArrayList<JSONObject> condv) throws JSONException, IOException {
        String url = "https://statsapi.mlb.com/api/v1/schedule?sportId=1&date="
                + date(game.start, "yyyy-MM-dd");
        JSONArray dates = new JSONObject(day(url)).optJSONArray("dates");
        // With two games between the same teams on one day, the one whose gameDate lies closest to
        // game.start wins.
        long pk = 0, best = Long.MAX_VALUE;
        for (int i = 0; dates != null && i < dates.length(); i++) {
            JSONArray games = dates.optJSONObject(i).optJSONArray("games");
            for (int j = 0; games != null && j < games.length(); j++) {
                JSONObject g = games.optJSONObject(j);
                JSONObject teams = g.optJSONObject("teams");
                if (teams == null || !same(game.home, teams.optJSONObject("home"))
                        || !same(game.away, teams.optJSONObject("away"))) continue;
                long delta = Math.abs(Schedule.time(g.optString("gameDate")) - game.start);
                if (delta < best) {best = delta; pk = g.optLong("gamePk");}
            }
        }
        // A gamePk of 0 means no scheduled game matched both teams.
        if (pk == 0) return;

        JSONObject highlights = new JSONObject(Http.get(
                "https://statsapi.mlb.com/api/v1/game/" + pk + "/content"))
                .optJSONObject("highlights");
        JSONArray items = highlights != null && highlights.optJSONObject("highlights") != null
                ? highlights.optJSONObject("highlights").optJSONArray("items") : null;
        JSONObject full0 = null;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject clip = items.optJSONObject(i);
            String title = clip.optString("headline");
            int sec = hms(clip.optString("duration"));
            JSONArray keys = clip.optJSONArray("keywordsAll");
            boolean condensed = false;
            // A clip counts as condensed when any keyword object has the value "condensed-game".
            for (int j = 0; keys != null && j < keys.length(); j++)
                if ("condensed-game".equals(keys.optJSONObject(j).optString("value"))) condensed = true;
            // Condensed clips need at least five minutes; every such clip is added, and look uses
            // the first.
            if (condensed && sec >= 300) {condv.add(mlbItem(clip, "Condensed game", sec)); continue;}
            // Full highlights need a headline ending in "highlights" and a length of 4 to 30
            // minutes, and the longest wins: of 9:30 and 14:00, the 14:00 clip is kept.
            if (!condensed && title.matches("(?i).*\\bhighlights$")
                    && sec >= 240 && sec <= 1800
                    && (full0 == null || sec > full0.optInt("duration")))
                full0 = mlbItem(clip, "Full highlights", sec);
        }
        if (full0 != null) full.add(full0);
    }

    /**
     * Builds a playable item from the clip's "hlsCloud" and "mp4Avc" playback URLs; either is null
     * when absent.
     */
    public static JSONObject mlbItem(JSONObject clip, String label, int sec) {
        String hls = null, mp4 = null, thumb = null;
        JSONArray playbacks = clip.optJSONArray("playbacks");
        for (int i = 0; playbacks != null && i < playbacks.length(); i++) {
            JSONObject p = playbacks.optJSONObject(i);
            if ("hlsCloud".equals(p.optString("name"))) hls = p.optString("url", null);
            else if ("mp4Avc".equals(p.optString("name"))) mp4 = p.optString("url", null);
        }
        JSONArray cuts = clip.optJSONObject("image") == null ? null
                : clip.optJSONObject("image").optJSONArray("cuts");
        // The thumbnail is the first 16:9 cut between 640 and 1280 pixels wide, or null when none
        // qualifies.
        for (int i = 0; cuts != null && i < cuts.length(); i++) {
            JSONObject cut = cuts.optJSONObject(i);
            if (cut.optInt("width") >= 640 && cut.optInt("width") <= 1280
                    && cut.optString("aspectRatio").equals("16:9"))
                {thumb = cut.optString("src", null); break;}
        }
        JSONObject out = item("play", label, clip.optString("headline"), sec, thumb);
        Qr.put(out, "hls", hls); Qr.put(out, "mp4", mp4);
        return out;
    }

    /**
     * True once condensed has started a background lookup for this game.
     */
    public static boolean more(String id) {return extra.contains(id);}

    /**
     * Title is expected already keyed with Text.key, as pick passes it. With strict false only the
     * team nickname counts, and it needs three or more letters. With strict true, the location
     * (four or more letters) or the abbreviation also counts. The abbreviation must stand as a
     * whole word, so "lsu" matches " lsu vs alabama " but not "lsuu".
     */
    public static boolean names(String title, Team team, boolean strict) {
        String nick = Text.plain(team.nickname);
        if (!strict) return nick.length() >= 3 && title.contains(nick);
        String loc = Text.plain(team.location);
        String abbr = team.abbr == null ? "" : team.abbr.toLowerCase(Locale.US);
        return nick.length() >= 3 && title.contains(nick)
                || loc.length() >= 4 && title.contains(loc)
                || abbr.length() >= 2 && (" " + title + " ").contains(" " + abbr + " ");
    }

    /**
     * Regular-season games with a known week only. The slug is built from both nicknames, so away
     * "49ers" and home "Rams" in week 3 give "49ers-vs-rams-highlights-week-3".
     */
    public static void nfl(Game game, ArrayList<JSONObject> full) throws JSONException, IOException {
        if (game.week <= 0 || game.postseason) return;
        String slug = (game.away.nickname == null ? "" : game.away.nickname.toLowerCase(Locale.US)
                .replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "")) + "-vs-"
                + (game.home.nickname == null ? "" : game.home.nickname.toLowerCase(Locale.US)
                .replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "")) + "-highlights-week-" + game.week;
        String page = "https://www.nfl.com/videos/" + slug;
        Matcher m = NFL_CONFIG.matcher(Http.get(page));
        if (!m.find()) return;

        JSONArray playlist = new JSONObject(m.group(1)).optJSONArray("playlist");
        JSONObject hit = playlist == null ? null : playlist.optJSONObject(0);
        // The first playlist entry must carry the same slug, which rejects a page that shows some
        // other game.
        if (hit == null || !slug.equals(hit.optString("slug"))) return;

        String thumb = hit.optString("posterImage", "");
        // The title falls back to the two short names, the duration to 0 and an empty poster to
        // null.
        JSONObject out = item("page", "Full highlights", hit.optString("title",
                game.away.shortName + " vs. " + game.home.shortName + " highlights"),
                hit.optInt("duration"), thumb.isEmpty() ? null : thumb);
        Qr.put(out, "url", page);
        full.add(out);
    }

    /**
     * Finds the game in the NHL scores for its New York date and links to its recap and
     * condensed-game pages on nhl.com.
     */
    public static void nhl(Game game, ArrayList<JSONObject> full,
                                  ArrayList<JSONObject> condv) throws JSONException, IOException {
        String url = "https://api-web.nhle.com/v1/score/" + date(game.start, "yyyy-MM-dd");
        JSONArray games = new JSONObject(day(url)).optJSONArray("games");
        for (int i = 0; games != null && i < games.length(); i++) {
            JSONObject g = games.optJSONObject(i);
            if (!nhlTeam(game.home, g.optJSONObject("homeTeam"))
                    || !nhlTeam(game.away, g.optJSONObject("awayTeam"))) continue;
            String title = game.away.shortName + " at " + game.home.shortName;
            String recap = g.optString("threeMinRecap", "");
            String condensed = g.optString("condensedGame", "");
            Map<String, JSONObject> info;
            // Only "/video/" paths are used, so when the game has neither the content API is not
            // called.
            if (!recap.startsWith("/video/") && !condensed.startsWith("/video/")) {
                info = Collections.emptyMap();
            } else {
                // clip lengths and thumbnails come from the content API, keyed by game
                long gameId = g.optLong("id");
                Map<String, JSONObject> clips = new HashMap<>();
                try {
                    JSONArray items = new JSONObject(Http.page(
                            "https://forge-dapi.d3.nhle.com/v2/content/en-us/videos?tags.slug=gameid-"
                            + gameId + "&$limit=20", null, 8000).body).optJSONArray("items");
                    // Of the first twenty videos tagged with the game id, the first whose headline
                    // contains "condensed" and the first ending in "| recap" are kept; the rest
                    // are ignored.
                    for (int j = 0; items != null && j < items.length(); j++) {
                        JSONObject item = items.optJSONObject(j), fields = item.optJSONObject("fields");
                        JSONObject thumb = item.optJSONObject("thumbnail");
                        String headline = fields == null ? "" : fields.optString("headline").toLowerCase(Locale.US);
                        String kind = headline.contains("condensed") ? "condensed"
                                : headline.endsWith("| recap") ? "recap" : null;
                        // kind is null whenever fields is missing, since the headline is then
                        // empty, so fields is non-null below.
                        if (kind == null || clips.containsKey(kind)) continue;
                        String template = thumb == null ? "" : thumb.optString("templateUrl");
                        // The thumbnail template's placeholder is filled with a 16:9 size; without
                        // a placeholder the thumb is JSON null.
                        clips.put(kind, Qr.of("duration",
                                hms(fields.optString("duration")), "thumb",
                                template.contains("{formatInstructions}")
                                ? template.replace("{formatInstructions}", "t_ratio16_9-size40/f_auto")
                                : JSONObject.NULL));
                    }
                } catch (Exception ignored) {}
                info = clips;
            }
            if (recap.startsWith("/video/")) full.add(page("Full highlights",
                    title + " · Highlights", "https://www.nhl.com" + recap, info.get("recap")));
            if (condensed.startsWith("/video/")) condv.add(page("Condensed game",
                    title + " · Condensed game", "https://www.nhl.com" + condensed,
                    info.get("condensed")));
            // Stops after the first game that matches both teams.
            return;
        }
    }

    /**
     * A team matches by abbreviation, ignoring case, or by its keyed commonName (else name) equal
     * to the keyed nickname; an empty name never matches.
     */
    public static boolean nhlTeam(Team team, JSONObject node) {
        if (node == null) return false;
        JSONObject name = node.optJSONObject("name");
        JSONObject common = node.optJSONObject("commonName");
        String first = Text.key(common != null ? common.optString("default")
                : name != null ? name.optString("default") : "");
        return node.optString("abbrev").equalsIgnoreCase(team.abbr)
                || !first.isEmpty() && first.equals(Text.key(team.nickname));
    }

    /** How long an empty result is kept: an hour once the game started over nine hours ago,
     *  ten minutes before that. */
    public static long noneFor(FullHighlights.Found hit) {
        // A game begun ten hours ago keeps an empty result for an hour, one begun two hours ago or
        // with start 0 for ten minutes.
        return hit.start > 0 && System.currentTimeMillis() - hit.start > 9L * 60 * 60_000
                ? 60 * 60_000L : 10 * 60_000L;
    }

    /**
     * The config's "off" may be true, which turns off every league, or an array of group names to
     * turn off.
     */
    public static boolean off(String group) {
        Object off = Control.highlights().opt("off");
        if (Boolean.TRUE.equals(off)) return true;
        if (!(off instanceof JSONArray arr)) return false;
        for (int i = 0; i < arr.length(); i++) if (group.equals(arr.optString(i))) return true;
        return false;
    }

    /**
     * A link-out item whose length and thumbnail come from info when it is given.
     */
    public static JSONObject page(String label, String title, String url, JSONObject info) {
        JSONObject out = item("page", label, title, info == null ? 0 : info.optInt("duration"),
                info == null ? null : info.optString("thumb", null));
        Qr.put(out, "url", url); return out;
    }

    /** Hosts a highlights page may load besides its own: Google's ad SDK on nfl.com, and
     *  whatever the highlights config lists under "permit". */
    public static java.util.Set<String> permit(String url) {
        java.util.Set<String> out = new java.util.HashSet<>();
        if (url.startsWith("https://www.nfl.com/")) out.add("imasdk.googleapis.com");
        JSONArray hinted = Control.highlights().optJSONArray("permit");
        for (int i = 0; hinted != null && i < hinted.length(); i++) out.add(hinted.optString(i));
        // With nothing to permit, the shared immutable empty set is returned instead of the new
        // one.
        return out.isEmpty() ? java.util.Collections.emptySet() : out;
    }

    /**
     * Anchored: group 1 is optional hours, then minutes and two-digit seconds, so text around the
     * clock fails.
     */
    public static final java.util.regex.Pattern CLOCK = java.util.regex.Pattern.compile(
            "^(?:(\\d+):)?(\\d{1,2}):(\\d{2})$");

    /**
     * Walks a pool in order and takes the first acceptable full-highlights video and the first
     * condensed one, leaving either list alone once it is filled.
     */
    public static void pick(Game game, List<Tube.Video> pool, ArrayList<JSONObject> full,
                                   ArrayList<JSONObject> condv) {
        boolean college = game.group.startsWith("ncaa");
        // no upload from more than 26 hours before the start
        long streamH = (System.currentTimeMillis() - game.start) / 3_600_000 + 26;
        String today = date(game.start, "MMM d yyyy").toLowerCase(Locale.US);
        // A title may carry the start date or the date six hours earlier, so a game starting at 1
        // am Eastern on the 9th also accepts the 8th.
        String yesterday = date(game.start - 6 * 60 * 60_000, "MMM d yyyy").toLowerCase(Locale.US);
        for (Tube.Video v : pool) {
            String base = CHANNELS.get(game.group);
            boolean official;
            if (base != null) {
                // A league with a channel accepts only videos carried by that channel.
                official = v.channels.contains(base);
            } else if (college) {
                official = v.channels.stream().anyMatch(COLLEGE::contains);
                if (!official) {
                    String school = Text.key(v.channelName);
                    // Otherwise a college video needs a verified channel whose keyed name matches
                    // one of the two schools.
                    official = v.verified && !school.isEmpty()
                            && (schoolIn(school, game.home) || schoolIn(school, game.away));
                }
            } else {
                official = false;
            }
            if (!official || v.hours > streamH || NOT_THE_GAME.matcher(v.title).find()) continue;
            Matcher date = NAMED_DAY.matcher(v.title);
            // Only titles that name a date are checked against it; undated titles pass.
            if (date.find()) {
                String day = date.group(1).toLowerCase(Locale.US) + " "
                        + Integer.parseInt(date.group(2)) + " " + date.group(3);
                if (!day.equals(today) && !day.equals(yesterday)) continue;
            }
            String title = Text.key(v.title);
            // College titles are matched with the wider names test, which also accepts location
            // and abbreviation.
            if (!names(title, game.away, college) || !names(title, game.home, college)) continue;
            boolean cond = title.contains("condensed"), full0 = title.contains("highlight");
            boolean noLength = v.seconds == 0;    // a video with no length given isn't ruled out by it
            if (cond && condv.isEmpty()) {
                // Condensed games need 8 to 70 minutes.
                if (noLength || v.seconds >= 8*60 && v.seconds <= 70*60) {
                    JSONObject out = item("tube", "Condensed game", v.title, v.seconds, v.thumb);
                    Qr.put(out, "video", v.id); condv.add(out);
                }
            } else if (!cond && full0 && full.isEmpty() && !title.contains("replay")
                    && (noLength || v.seconds >= 4*60 && v.seconds <= 40*60)) {
                JSONObject out = item("tube", "Full highlights", v.title, v.seconds, v.thumb);
                Qr.put(out, "video", v.id); full.add(out);
            }
            // Stops once both slots are filled; one video never fills both.
            if (!full.isEmpty() && !condv.isEmpty()) return;
        }
    }

    /**
     * MLB teams match when the keyed feed name equals the keyed full name or ends with the keyed
     * nickname, as a city-plus-nickname name does.
     */
    public static boolean same(Team team, JSONObject node) {
        JSONObject raw = node == null ? null : node.optJSONObject("team");
        String first = raw == null ? "" : Text.key(raw.optString("name"));
        return !first.isEmpty() && (first.equals(Text.key(team.name))
                || first.endsWith(Text.key(team.nickname)));
    }

    /**
     * channel is an already keyed channel name; it matches on a location prefix, a nickname
     * inside, or the abbreviation followed by a space.
     */
    public static boolean schoolIn(String channel, Team team) {
        String location = Text.key(team.location), nick = Text.key(team.nickname);
        String abbr = team.abbr == null ? "" : team.abbr.toLowerCase(Locale.US);
        return location.length() >= 4 && channel.startsWith(location)
                || nick.length() >= 4 && channel.contains(nick)
                || abbr.length() >= 2 && channel.startsWith(abbr + " ");
    }

    /** Looks on YouTube: the league's playlist and channel, the NFL weekly searches,
     *  searches by title, and at last the channel's feed. */
    public static void tube(Game game, ArrayList<JSONObject> full,
                                   ArrayList<JSONObject> condv) {
        String away = game.away.nickname, home = game.home.nickname;
        String year = date(game.start, "yyyy");
        String[] queries;
        // Search queries per league; MLB, NHL and any other group return here without searching.
        switch (game.group) {
            case "nfl" -> queries = new String[] {
                    game.away.name + " vs " + game.home.name + " Game Highlights",
                    away + " vs. " + home + " Game Highlights "
                        + (game.season > 0 ? game.season : Integer.parseInt(year)) + " NFL Season "
                        + (game.postseason ? "Playoffs" : game.week > 0 ? "Week " + game.week : ""),
                    game.away.name + " vs. " + game.home.name + " highlights NFL " + year};
            case "nba" -> queries = new String[] {
                    away.toUpperCase(Locale.US) + " at " + home.toUpperCase(Locale.US)
                            + " FULL GAME HIGHLIGHTS " + date(game.start, "MMMM d, yyyy"),
                    away + " vs " + home + " full game highlights NBA " + year};
            case "ncaab" -> queries = new String[] {
                    game.away.location + " vs. " + game.home.location
                            + " highlights men's college basketball " + year};
            case "ncaaf" -> queries = new String[] {
                    game.away.location + " vs. " + game.home.location
                            + " full game highlights college football " + year,
                    game.away.name + " vs. " + game.home.name + " highlights " + year};
            case "wnba" -> queries = new String[] {
                    game.away.name + " vs. " + game.home.name + " FULL GAME HIGHLIGHTS WNBA "
                            + date(game.start, "MMMM d, yyyy")};
            default -> {return;}
        }
        String base = CHANNELS.get(game.group);
        // NFL regular season looks for the "Game Recaps (Week N)" playlist of that season, NBA for
        // the nightly playlist, and other leagues skip this step.
        java.util.regex.Pattern link = game.group.equals("nfl") && game.week > 0 && !game.postseason
                ? java.util.regex.Pattern.compile("^Game Recaps \\(Week " + game.week
                    + "\\).*\\b" + (game.season > 0 ? game.season : Integer.parseInt(year)) + "\\b")
                : game.group.equals("nba") ? NIGHTLY : null;
        if (base != null && link != null) {
            try {
                String playlist = Tube.playlistNamed(base, link);
                if (playlist != null) {
                    // "VL" plus the playlist id names the playlist as a browse target; the filter
                    // keeps only the league channel's videos.
                    List<Tube.Video> videos = Tube.kept("VL" + playlist, 0, 5 * 60_000L,
                            v -> v.channels.contains(base));
                    pick(game, videos, full, condv);
                }
            } catch (IOException ignored) {}
        }
        // Next, the league channel's own videos, tried only while full highlights are missing.
        if (base != null && full.isEmpty()) {
            try {
                List<Tube.Video> videos = Tube.kept(base, 7, 5 * 60_000L,
                        v -> v.channels.contains(base));
                pick(game, videos, full, condv);
            } catch (IOException ignored) {}
        }
        // The two weekly searches are shared by every game of the same week; the class lock makes
        // concurrent lookups reuse one pair of searches instead of each running its own.
        if (game.group.equals("nfl") && game.week > 0 && full.isEmpty()) {
            String weekName = "Week " + game.week + " " + (game.season > 0 ? game.season : year);
            String key = "nfl " + weekName;
            ArrayList<Tube.Video> pool;
            synchronized (FullHighlights.class) {
                long now = android.os.SystemClock.elapsedRealtime();
                FullHighlights.Pool cached = pools.get(key);
                // A pool fetched under twenty minutes ago is reused as is.
                if (cached != null && now - cached.at < 20 * 60_000L)
                    pool = cached.videos;
                else {
                    pool = new ArrayList<>();
                    boolean answered = false;
                    for (String query : new String[] {
                            weekName + " NFL Game Highlights",
                            away + " vs " + home + " " + weekName + " Game Highlights"}) {
                        try {
                            Tube.Client[] searched = Tube.BUILT_IN;
                            List<Tube.Video> fill = new ArrayList<>();
                            Tube.collect(Tube.call("search", Tube.web(), Qr.of(
                                    "query", query)), fill, null);
                            pool.addAll(fill);
                            // One answered search is enough to treat the pool as fresh.
                            answered = true;
                        } catch (Exception ignored) {}
                    }
                    pools.values().removeIf(old -> now - old.at > 24 * 60 * 60_000L);
                    // when no search answered, the pool is tried again after a minute
                    pools.put(key, new FullHighlights.Pool(answered
                            ? now : now - 19 * 60_000L, pool));
                }
            }
            pick(game, pool, full, condv);
        }

        // Per-league title searches run in order until full highlights are found; an IOException
        // ends the remaining searches.
        try {
            for (String query : queries) {
                if (!full.isEmpty()) break;
                Tube.Client[] clients = Tube.BUILT_IN;
                List<Tube.Video> pool = new ArrayList<>();
                Tube.collect(Tube.call("search", Tube.web(), Qr.of(
                        "query", query)), pool, null);
                pick(game, pool, full, condv);
            }
        } catch (IOException ignored) {}

        // Last resort, only with a league channel: its public feed, whose entries yield id, title
        // and publish time in groups 1 to 3.
        if (full.isEmpty() && base != null) {
            Tube.Client[] clients = Tube.BUILT_IN;
            ArrayList<Tube.Video> pool = new ArrayList<>();
            try {
                Matcher m = Tube.ENTRY.matcher(Http.page(
                        "https://www.youtube.com/feeds/videos.xml?channel_id=" + base,
                        null, 8000).body);
                java.text.SimpleDateFormat published = new java.text.SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
                while (m.find()) {
                    Tube.Video v = new Tube.Video();
                    v.id = m.group(1); v.title = Text.unescape(m.group(2)); v.channels.add(base);
                    try {
                        // Age in whole hours since publication, for pick's age limit; a time that
                        // fails to parse leaves hours unchanged.
                        v.hours = (System.currentTimeMillis()
                                - published.parse(m.group(3)).getTime()) / 3_600_000;
                    } catch (Exception ignored) {}
                    v.thumb = "https://i.ytimg.com/vi/" + v.id + "/hqdefault.jpg";
                    pool.add(v);
                }
            } catch (Exception ignored) {}
            // Feed videos have no length, so pick's no-length rule lets them through and length
            // fills in durations below.
            pick(game, pool, full, condv);
            for (JSONObject item : full) length(item);
            for (JSONObject item : condv) length(item);
        }
    }

    /** A fetched schedule page and when it was fetched. */
    public static final class Day {
        /**
         * elapsedRealtime when the page was fetched, checked against the two-minute reuse window
         * and the one-day prune.
         */
        public final long at;
        public final String body;
        public Day(long at, String body) {this.at = at; this.body = body;}
    }

    /** When a game was checked and what (if anything) came of it. Empty results are remembered
     *  too, so a game with no highlights isn't searched for again every time you look. */
    public static final class Found {
        public final long at;        // elapsedRealtime — how the TTL is judged
        public final long start;     // when the game kicked off (System time, since it's compared to now)
        public final JSONArray items;
        public Found(long at, long start, JSONArray items) {this.at = at; this.start = start; this.items = items;}
    }

    /** The videos the NFL weekly searches found and when they were made. */
    public static final class Pool {
        /**
         * at is elapsedRealtime of the searches, or set 19 minutes earlier when none answered so
         * the pool expires a minute later.
         */
        public final long at; public final ArrayList<Tube.Video> videos;
        public Pool(long at, ArrayList<Tube.Video> videos) {this.at = at; this.videos = videos;}
    }
}
