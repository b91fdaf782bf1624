/*
 * Builds per-league highlight video shelves for the rows() caller, serving each group's last row
 * from memory while a refresh runs on a four-thread pool and waiting up to fifteen seconds for
 * groups with nothing kept. Each refresh takes a playlist listing or the channel's uploads, drops
 * duplicates, applies the age, length and title pattern filters, sorts, caps at 24 and rewrites
 * titles through title() and kicker(). Successful rows go into the shared kept map stamped on the
 * monotonic clock, and are written to a cache file only once no fetch is pending. On the first
 * call the file is read back into the map before anything else.
 */
package app.dalnevia.sports;

import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Highlight video shelves per league, built from a YouTube playlist or, failing that, the league
 * channel's recent uploads. Videos must be at most 7 days old, 1 to 60 minutes long, have a
 * highlight phrase in the title and none of the excluded phrases. Rows are kept per group in memory
 * and in a cache file.
 */
public abstract class LeagueVideos {

    /**
     * One league row's settings: group key, heading, channel and default playlist, an optional
     * title restriction, and whether the shelf works at single-game level.
     */
    public static final class Shelf {
        public final String group, title, channel, playlist;
        public final Pattern only;
        public final boolean games;
        public Shelf(String id, String heading, String channelId, String playlistId, String restrict, boolean gameGranularity) {
            group = id;
            title = heading;
            channel = channelId;
            playlist = playlistId;
            games = gameGranularity;
            // A null restriction means every title that passes the shared filters is allowed.
            only = restrict == null ? null
                    : Pattern.compile(restrict, Pattern.CASE_INSENSITIVE);
        }
    }

    /**
     * The array order decides the order of rows returned at once; rows that had to be waited for
     * are appended after them.
     */
    public static final Shelf[] SHELVES = {
            new Shelf("nfl", "More from the NFL", "UCDVYQ4Zhbm3S2dlz7P1GBDg", null, null, true),
            new Shelf("ncaaf", "More college football", "UCzRWWsFjqHk1an4OnVPsl9g", null, null, true),
            new Shelf("nba", "More from the NBA", "UCWJ2lWNubArHWmf3FIHbfcQ", null, null, true),
            new Shelf("wnba", "More from the WNBA", "UCO9a_ryN_l7DIDS-VIt-zmw", null, null, true),
            new Shelf("ncaab", "More college basketball", "UCKjEtnnXEHsXE9IvCb92V7g",
                    null, "basketball|march madness|ncaa|vs\\.?", true),
            new Shelf("epl", "Premier League", "UCqZQlzSHbVJrwrn5XvzrzcA",
                    "PLR1b-6EyIaTs", "premier league", false),
            new Shelf("ucl", "Champions League", "UCET00YnetHT7tOpu12v8jxg",
                    "PLWvDauQBKnvI", "\\bucl\\b|champions league", false),
            new Shelf("mls", "MLS", "UCSZbXT5TLLW_i-5W8FZpFsg", null, null, false),
            new Shelf("nwsl", "NWSL", "UCL4xu08EDu0ZFZsBJUB0chw", null, null, false)
    };

    // Titles that read as highlights.
    public static final Pattern HIGHLIGHT = Pattern.compile("(?i)highlight|condensed|\\btop \\d+|best (plays|moments|of)|every (\\w+ ){0,3}(goal|touchdown|td|bucket|basket|play|save)|all goals|goals of|plays of the|game recap|must.see");
    // Titles about a game that are not highlights.
    public static final Pattern NOT = Pattern.compile("(?i)preview|press conference|presser|post.?game|pre.?game|interview|podcast|"
            + "reaction|reacts|mic'd|breakdown|film (room|study)|prediction|picks|draft|trailer|"
            + "full game replay|watch.?along|\\blive\\b|daily\\b|\\bshow\\b|explained|analysis|debate|takeaway");
    /**
     * Round-up titles spanning several games; game-level shelves sort these ahead of other videos.
     */
    public static final Pattern WIDE = Pattern.compile("(?i)\\btop \\d+|\\bevery |all goals|plays of the|of the (night|week)|of week|best plays from (sunday|monday|thursday|saturday|the week|week)");
    // Single-game highlight titles, skipped on game-level shelves.
    public static final Pattern GAME = Pattern.compile("(?i)\\b(vs\\.?|v\\.?|at)\\b.*\\b(game highlights|full game highlights|full highlights|condensed)\\b|\\b(game highlights|full game highlights|condensed)\\b.*\\b(vs\\.?|v\\.?|at)\\b");

    /**
     * Last successful row per group, stamped with SystemClock.elapsedRealtime() so freshness
     * survives wall-clock changes.
     */
    public static final ConcurrentHashMap<String, Kept> kept = new ConcurrentHashMap<>();
    /**
     * In-flight refresh per group, so concurrent callers share one fetch instead of starting their
     * own.
     */
    public static final ConcurrentHashMap<String, Future<JSONObject>> reading = new ConcurrentHashMap<>();
    /**
     * Every refresh runs here, so at most four groups are fetched at the same time.
     */
    public static final ExecutorService net = Executors.newFixedThreadPool(4, App.quiet("dalnevia-videos"));
    /**
     * Guards the one-time cache file read, with a re-check inside the lock so only one thread
     * reads it.
     */
    public static volatile boolean restored = false;
    /**
     * Set whenever kept gains a row; cleared just before the map is written to disk.
     */
    public static volatile boolean unsaved = false;

    /**
     * Pairs a row with the monotonic time it was built; at is not a wall-clock time.
     */
    public static final class Kept {
        public final long at; public final JSONObject row;
        public Kept(long t, JSONObject r) { at = t; row = r; }
    }

    /**
     * @param cached use the shorter freshness window
     * @return { rows:[ {group,name,title,rank,sport,videos} ], pending:n }
     */
    public static JSONObject rows(boolean cached) {
        if (!restored) {
            synchronized (kept) {
                if (!restored) {
                    restored = true;
                    File f = new File(App.context.getCacheDir(), "league-videos.json");
                    if (f.exists()) try {
                        JSONObject o = new JSONObject(Chip.read(f));
                        // Wall-clock time gives the age stored in the file, and the monotonic time
                        // lets that age be placed on the clock that kept uses.
                        long now = System.currentTimeMillis(), mono = SystemClock.elapsedRealtime();
                        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                            String g = it.next();
                            JSONObject entry = o.optJSONObject(g);
                            // A missing entry gets age -1 and is skipped along with future stamps
                            // and anything older than 12 hours.
                            long age = entry == null ? -1 : now - entry.optLong("at");
                            // wall-clock age converted to the monotonic clock, at least 10 minutes old
                            if (age < 0 || age > 12 * 3600_000) continue;
                            if (entry.optJSONObject("row") == null) continue;
                            // Example: an entry saved 2 minutes ago gets at = mono - 10 minutes,
                            // so it already fails both freshness windows and is shown only while a
                            // refresh runs; putIfAbsent leaves rows already fetched in this
                            // process alone.
                            kept.putIfAbsent(g, new Kept(mono - Math.max(age, 10 * 60_000), entry.optJSONObject("row")));
                        }
                    } catch (Exception e) {
                        // unreadable cache file; delete it so it can be written again
                        f.delete();
                    }
                }
            }
        }
        ArrayList<JSONObject> list = new ArrayList<>();
        ArrayList<Future<JSONObject>> later = new ArrayList<>();
        int pending = 0;
        // One monotonic reading serves both the freshness checks and the 15-second deadline below.
        long monotonic = SystemClock.elapsedRealtime();
        for (Shelf i : SHELVES) {
            // Hidden or switched-off groups get neither a row nor a fetch.
            if (!Prefs.shown(i.group)) continue;
            if (FullHighlights.off(i.group)) continue;
            Kept k = kept.get(i.group);
            // A row is fresh for 3 minutes when cached is true and for 10 minutes otherwise.
            if (k != null && monotonic - k.at < (cached ? 3 * 60_000 : 10 * 60_000)) {
                list.add(k.row);
            } else {
                // An unfinished earlier future is reused; a finished or absent one is replaced by
                // a new submission.
                Future<JSONObject> f = reading.compute(i.group, (key, old) -> old != null && !old.isDone() ? old : net.submit(() -> {
                    long t = SystemClock.elapsedRealtime();
                    Kept after = kept.get(i.group);
                    // A task that queued behind another refresh of the same group returns that
                    // result instead of fetching again.
                    if (after != null && t - after.at < (cached ? 3 * 60_000 : 10 * 60_000)) return after.row;
                    JSONArray videos = new JSONArray();
                    boolean success = false;
                    try {
                        // the playlist can be overridden per group; the channel always comes from the shelf
                        JSONObject cm = Control.highlights();
                        JSONObject pm = cm.optJSONObject("playlists");
                        String playlistId;
                        // An empty or missing override falls back to the shelf's own playlist,
                        // which may be null.
                        if (pm != null && !pm.optString(i.group).isEmpty()) {
                            playlistId = pm.optString(i.group);
                        } else playlistId = i.playlist;
                        List<Tube.Video> raw;
                        if (playlistId != null) {
                            // The playlist fetch also receives the channel and the number 3, whose
                            // meaning is set inside Tube.playlist.
                            raw = Tube.playlist(3, playlistId, i.channel);
                        } else raw = new ArrayList<>();
                        // no playlist or an empty one: fall back to the channel's recent uploads
                        if (raw.isEmpty()) {
                            // The fallback takes 7 days of uploads from the channel with a
                            // 3-minute reuse value passed along, and only when the playlist path
                            // produced nothing.
                            raw = Tube.kept(i.channel, 7, 3 * 60_000, new Tube.ChannelFilter(i.channel));
                        }
                        ArrayList<Tube.Video> keep = new ArrayList<>();
                        LinkedHashMap<String, Tube.Video> unique = new LinkedHashMap<>();
                        // The first copy of a repeated id wins, and the insertion order of the
                        // fetched list is kept.
                        for (Tube.Video v : raw) if (!unique.containsKey(v.id)) unique.put(v.id, v);
                        for (Tube.Video r : new ArrayList<>(unique.values())) {
                            String name = r.title;
                            // Videos must be 0 to 168 hours old and 60 to 3600 seconds long; both
                            // limits are inclusive.
                            if (r.hours < 0 || r.hours > 24 * 7) continue;
                            if (r.seconds < 60 || r.seconds > 60 * 60) continue;
                            if (!HIGHLIGHT.matcher(name).find()) continue;
                            if (NOT.matcher(name).find()) continue;
                            if (i.only != null && !i.only.matcher(name).find()) continue;
                            // Game-level shelves skip "X vs Y game highlights" style titles,
                            // leaving the round-ups.
                            if (i.games && GAME.matcher(name).find()) continue;
                            keep.add(r);
                        }
                        // on game shelves round-ups come first; newest first otherwise
                        keep.sort((a, b) -> {
                            // Example: a "Top 10 plays of the week" video beats a newer single
                            // clip, because the WIDE check runs before the age compare.
                            if (i.games) {
                                boolean wa = WIDE.matcher(a.title).find();
                                boolean wb = WIDE.matcher(b.title).find();
                                if (wa != wb) return wa ? -1 : 1;
                            }
                            // Fewer hours means newer, so ascending order puts the newest first.
                            return Long.compare(a.hours, b.hours);
                        });
                        // The cap is checked after each add, so the shelf holds at most 24 videos.
                        for (Tube.Video v : keep) {
                            JSONObject it = v.json(i.group);
                            Qr.put(it, "title", title(v.title));
                            Qr.put(it, "kicker", kicker(v.title));
                            videos.put(it);
                            if (videos.length() >= 24) break;
                        }
                        // fewer than three videos make no shelf
                        if (videos.length() < 3) videos = new JSONArray();
                        // An empty result still counts as success, so an empty shelf is kept and
                        // saved for the freshness window.
                        success = true;
                    } catch (Exception e) {
                        Log.w("DalneviaVideos", i.group + ": " + e);
                        // keep last-known-good on transient refresh failure
                        if (after != null) return after.row;
                    }
                    // Without group metadata the row falls back to the shelf heading, rank 99 and
                    // an empty sport.
                    Sports.Group g = Sports.get(i.group);
                    JSONObject fresh = Qr.of("group", i.group, "name", g == null ? i.title : g.name,
                            "title", i.title, "rank", g == null ? 99 : g.rank,
                            "sport", g == null ? "" : g.sport, "videos", videos);
                    // A failed fetch with no earlier row returns an empty row but does not store
                    // it, so the next call tries again.
                    if (success) {
                        kept.put(i.group, new Kept(t, fresh));
                        unsaved = true;
                    }
                    // The counter name records whether the group produced videos or came back
                    // empty.
                    Telemetry.count((videos.length() > 0 ? "videos.row." : "videos.empty.") + i.group);
                    return fresh;
                }));
                // A group with an old row shows that row now and counts as pending instead of
                // making the caller wait.
                if (k != null) {
                    list.add(k.row);
                    pending++;
                } else {
                    later.add(f);
                }
            }
        }
        // The deadline is shared: once it passes, each remaining future gets just 1 ms before
        // counting as pending.
        long deadline = monotonic + 15_000;
        for (Future<JSONObject> f : later) {
            try {
                JSONObject j = f.get(Math.max(1, deadline - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
                list.add(j);
            } catch (TimeoutException te) {
                pending++;
            } catch (Exception e) {
                // a failed fetch is not counted as pending
            }
        }
        // Shelves with no videos are omitted.
        JSONArray out = new JSONArray();
        // Rows whose video array is empty, including fetches that failed with nothing kept, are
        // left out of the output.
        for (JSONObject j : list) if (j != null && j.optJSONArray("videos").length() > 0) out.put(j);
        // The file is written only when nothing is pending, so a later call picks up refreshes
        // that finish after this one returns.
        if (pending == 0 && unsaved) {
            unsaved = false;
            JSONObject disk = new JSONObject();
            long now = System.currentTimeMillis(), mono = SystemClock.elapsedRealtime();
            // Each stamp is turned back into wall-clock time: now minus how long ago, by the
            // monotonic clock, the row was built.
            for (Map.Entry<String, Kept> e : kept.entrySet())
                Qr.put(disk, e.getKey(), Qr.of("at", now - (mono - e.getValue().at),
                        "row", e.getValue().row));
            Chip.write(new File(App.context.getCacheDir(), "league-videos.json"), disk.toString());
        }
        // pending counts shown-stale rows plus timed-out waits; failed fetches are not included.
        return Qr.of("rows", out, "pending", pending);
    }

    /**
     * Short label for the kind of highlight the title describes, or empty.
     */
    public static String kicker(String title) {
        // The checks run in order and the first hit wins, so "condensed" beats "highlight" in the
        // same title.
        String t = title.toLowerCase(Locale.US);
        if (t.contains("condensed")) return "Condensed game";
        if (t.contains("extended highlights")) return "Extended highlights";
        // TOP_N and the EVERY patterns wrap their terms in ".*" because matches() must cover the
        // whole lowered title.
        if (TOP_N.matcher(t).matches()) return "Top plays";
        if (t.contains("best plays") || t.contains("best moments")) return "Best plays";
        // Example: "every premier league goal" matches, since up to three words may sit between
        // "every" and "goal".
        if (EVERY_GOAL.matcher(t).matches() || t.contains("all goals") || t.contains("goals of")) return "Every goal";
        if (EVERY_TD.matcher(t).matches()) return "Every touchdown";
        if (t.contains("every ")) return "Every big moment";
        if (t.contains("highlight")) return "Highlights";
        return "";
    }
    /**
     * Compiled against lowercased text, so no case-insensitive flag is needed.
     */
    public static final Pattern TOP_N = Pattern.compile(".*\\btop \\d+.*");
    public static final Pattern EVERY_GOAL = Pattern.compile(".*\\bevery (\\w+ ){0,3}goal.*");
    public static final Pattern EVERY_TD = Pattern.compile(".*\\bevery (\\w+ ){0,3}(touchdown|td)\\b.*");

    // ---- title cleaning ----

    // The title is the first pipe-separated segment that is not generic, without a trailing
    // "- Highlights" style suffix or a season in parentheses.
    public static final Pattern TAIL = Pattern.compile(
            "(?i)\\s*[:\\-\u2013\u2014]\\s*(extended highlights|full (game |match )?highlights|game highlights|highlights|condensed game)\\s*$");
    /**
     * Strips a parenthesised season of four digits, a separator and two to four digits, with the
     * spaces before it.
     */
    public static final Pattern SEASON = Pattern.compile("\\s*\\(\\d{4}[-\u2013/]\\d{2,4}\\)");
    // Segments naming only a league, broadcaster, date or season.
    public static final Pattern GENERIC = Pattern.compile(
            "(?i)^(full (game |match )?highlights|extended highlights|highlights|premier league highlights|"
            + "game highlights|nbc sports|cbs sports.*|espn.*|nfl|nba|wnba|mls|nwsl|uefa.*|"
            + "ucl.*league phase.*|.*\\bseason\\b.*|week \\d+.*|\\d{1,2}[./]\\d{1,2}[./]\\d{2,4}|"
            + "(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*\\.? \\d{1,2},? \\d{4}|"
            + "\\d{4} .*(football|basketball|soccer).*|.*monster energy.*)$");
    public static final Pattern PIPE = Pattern.compile("\\s*\\|\\s*");
    /**
     * Drops a leading league possessive but keeps the next character, e.g. "NBA's Best Dunks"
     * becomes "Best Dunks".
     */
    public static final Pattern LEAGUE_POSSESSIVE =
            Pattern.compile("(?i)^(nfl|nba|wnba|mls|nwsl)['\u2019]s\\s+(\\S)");
    /**
     * Needs two or more adjacent all-caps words of three letters or more, so a lone "NFL" or a
     * two-letter "VS" is not changed.
     */
    public static final Pattern SHOUT = Pattern.compile("\\b\\p{Lu}{3,}(?:\\s+\\p{Lu}{3,})+\\b");
    public static final Pattern SPACES = Pattern.compile("\\s+");

    /**
     * Example: "Highlights | Arsenal vs Chelsea - Extended Highlights" skips the generic first
     * segment and returns "Arsenal vs Chelsea".
     */
    public static String title(String raw) {
        String best = null;
        for (String seg : PIPE.split(raw)) {
            // Text.clean runs before the suffix strip, so the patterns see its output rather than
            // the raw segment.
            String t = TAIL.matcher(Text.clean(seg)).replaceAll("");
            t = SEASON.matcher(t).replaceAll("").trim();
            if (t.isEmpty() || GENERIC.matcher(t).matches()) continue;
            // Only the first segment left non-empty and non-generic is used.
            best = LEAGUE_POSSESSIVE.matcher(t).replaceFirst("$2");
            break;
        }
        // If every segment was generic or empty, the whole cleaned title is used, pipes and all.
        if (best == null) best = Text.clean(raw);
        // runs of all-caps words become capitalized words
        Matcher match = SHOUT.matcher(best);
        // Matcher.appendReplacement here takes a StringBuffer, so a StringBuilder cannot be used
        // for this output.
        StringBuffer out = new StringBuffer();
        while (match.find()) {
            StringBuilder s = new StringBuilder();
            for (String w : SPACES.split(match.group())) s.append(s.length() > 0 ? " " : "")
                    .append(w.charAt(0)).append(w.substring(1).toLowerCase(Locale.US));
            // Quoting stops a "$" or backslash in the title from being read as a group reference.
            match.appendReplacement(out, Matcher.quoteReplacement(s.toString()));
        }
        // Text after the last all-caps run, or the whole string when there is none, is copied
        // unchanged.
        return match.appendTail(out).toString();
    }
}
