package app.dalnevia.sports;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/** Scoreboards from ESPN's public site API, one board per group and local day. */
public abstract class Schedule {
    public static final TimeZone EASTERN = TimeZone.getTimeZone("America/New_York");
    public static final String ESPN = "https://site.api.espn.com/apis/site/v2/sports/";

    /** board key (path "@" day query) -> the last answer. */
    public static final ConcurrentHashMap<String, Cached> cache = new ConcurrentHashMap<>();
    /** board key -> wall time of the first ask that got no answer yet. */
    public static final ConcurrentHashMap<String, Long> unreadSince = new ConcurrentHashMap<>();
    /** wall time of the last board that answered. */
    public static volatile long answeredAt;
    /** bumped whenever a board's games change. */
    public static final AtomicLong revision = new AtomicLong();

    /** One side of a game. */
    public static final class Team {
        public String id, name, location, shortName, nickname, abbr, logo, color, score;

        public JSONObject json() {
            return Qr.of("id", id, "name", name, "short", shortName, "abbr", abbr, "nickname", nickname,
                    "location", location, "logo", logo, "color", color, "score", score);
        }
    }

    /** One game or event; home and away are null for events. */
    public static final class Game {
        public String id, group, league, title, shortTitle, state, detail, venue, recap;
        public Object clip;
        public long start, end, asOf;
        public Team home, away;
        public final ArrayList<String> networks = new ArrayList<>(), local = new ArrayList<>();
        public boolean postseason;
        public int week, season;

        /** Under way, a break in play included. */
        public boolean live() {
            return "in".equals(state) || "break".equals(state);
        }

        public boolean over() {
            return "post".equals(state);
        }
    }

    /** A board as read, and when (wall ms). */
    public static final class Cached {
        public final long at;
        public final ArrayList<Game> games;

        public Cached(long at, ArrayList<Game> games) {
            this.at = at;
            this.games = games;
        }
    }

    /** Stands in for the media3 audio capabilities receiver merged here; only its refresh call is named. */
    public static class Competition {
        public void updateCurrentAudioCapabilities() {
        }
    }

    /** The local day {@code offset} days from today, as ESPN's dates= takes it. */
    public static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, offset);
        return localDayOf(calendar.getTimeInMillis());
    }

    public static String localDayOf(long ms) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(ms));
    }

    /** An ISO instant ("2024-10-06T17:00Z", with or without seconds and fraction); 0 when unreadable. */
    public static long time(String iso) {
        if (iso == null || iso.isEmpty()) return 0L;
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mmXXX"}) {
            long time = Official.time(iso, pattern, null);
            if (time != 0L) return time;
        }
        return 0L;
    }

    /** College boards list only ranked games unless the whole division is asked for. */
    public static String scoreboardQuery(String path) {
        if ("football/college-football".equals(path)) return "&groups=80&limit=300";
        if ("basketball/mens-college-basketball".equals(path)) return "&groups=50&limit=500";
        return "";
    }

    /**
     * Whether a cached board may still be served: half a minute while a game is on, a minute
     * around a start, five minutes for the rest of today, longer for other days.
     */
    public static boolean stands(Cached c, Sports.Group g, String day) {
        long now = System.currentTimeMillis();
        long age = now - c.at;
        if (age < 0L) return false;
        boolean soon = false;
        for (Game game : c.games) {
            if (game.live()) return age < 30_000L;
            if (!game.over() && game.start - now < 15 * 60_000L) soon = true;
        }
        if (soon) return age < 60_000L;
        int order = day.compareTo(day(0));
        if (order < 0) return age < (c.games.isEmpty() ? 10 * 60_000L : 6 * 60 * 60_000L);
        if (order > 0) return age < 15 * 60_000L;
        return age < 5 * 60_000L;
    }

    /** The games of a group on a local day; on failure the last answer, or none. */
    public static List<Game> games(Sports.Group g, String day) {
        if ("mma".equals(g.id)) return MmaSchedule.games(day);
        if (!g.scheduled()) return new ArrayList<>();
        String query = scoreboardQuery(g.path);
        String key = g.path + "@" + day + query;
        long asked = System.currentTimeMillis();
        try {
            String body = Http.page(ESPN + g.path + "/scoreboard?dates=" + day + query, null, 15000).body;
            ArrayList<Game> games = new ArrayList<>();
            long now = System.currentTimeMillis();
            try (JsonReader r = new JsonReader(new StringReader(body))) {
                r.beginObject();
                while (r.hasNext()) {
                    if (!"events".equals(r.nextName()) || r.peek() != JsonToken.BEGIN_ARRAY) {
                        r.skipValue();
                        continue;
                    }
                    r.beginArray();
                    while (r.hasNext()) {
                        Game game = event(r, g, g.league, now);
                        if (game != null) games.add(game);
                    }
                    r.endArray();
                }
                r.endObject();
            }
            games.sort((a, b) -> Long.compare(a.start, b.start));
            Cached before = cache.put(key, new Cached(now, games));
            answeredAt = now;
            unreadSince.remove(key);
            if (before == null || signature(before.games) != signature(games)) revision.incrementAndGet();
            return games;
        } catch (Exception e) {
            Log.w("DalneviaSchedule", key + ": " + e);
            unreadSince.putIfAbsent(key, asked);
            Cached cached = cache.get(key);
            return cached != null ? cached.games : new ArrayList<>();
        }
    }

    /** What the page shows of a board, so a re-read that changes nothing bumps no revision. */
    public static int signature(List<Game> games) {
        int hash = 1;
        for (Game game : games) {
            hash = 31 * hash + Objects.hash(game.id, game.state, game.detail, game.start,
                    game.home == null ? null : game.home.score, game.away == null ? null : game.away.score);
        }
        return hash;
    }

    /** One ESPN event read from {@code r}; null when it has no id. */
    public static Game event(JsonReader r, Sports.Group g, String league, long now) throws IOException {
        Object read = value(r);
        if (!(read instanceof JSONObject)) return null;
        JSONObject e = (JSONObject) read;
        String espnId = e.optString("id");
        if (espnId.isEmpty()) return null;
        Game game = new Game();
        game.id = g.id + ":" + espnId;
        game.group = g.id;
        game.league = league;
        game.title = e.optString("name");
        game.shortTitle = e.optString("shortName", game.title);
        game.start = time(e.optString("date"));
        game.end = time(e.optString("endDate"));
        game.asOf = now;
        JSONObject season = e.optJSONObject("season");
        if (season != null) {
            game.season = season.optInt("year");
            game.postseason = season.optInt("type") == 3;
        }
        JSONObject week = e.optJSONObject("week");
        if (week != null) game.week = week.optInt("number");
        JSONArray competitions = e.optJSONArray("competitions");
        JSONObject competition = competitions == null ? null : competitions.optJSONObject(0);
        if (competition == null) competition = new JSONObject();
        JSONObject status = e.optJSONObject("status");
        if (status == null) status = competition.optJSONObject("status");
        JSONObject type = status == null ? null : status.optJSONObject("type");
        String state = type == null ? "pre" : type.optString("state", "pre");
        String name = type == null ? "" : type.optString("name");
        // Halftime, the end of a period and a delay are a break in play.
        if ("in".equals(state) && (name.contains("HALFTIME") || name.contains("END_PERIOD")
                || name.contains("END_OF_") || name.contains("DELAY"))) state = "break";
        game.state = state;
        game.detail = type == null ? "" : type.optString("shortDetail", type.optString("detail"));
        JSONObject venue = competition.optJSONObject("venue");
        if (venue != null) game.venue = venue.optString("fullName", null);
        JSONArray broadcasts = competition.optJSONArray("broadcasts");
        for (int i = 0; broadcasts != null && i < broadcasts.length(); i++) {
            JSONObject broadcast = broadcasts.optJSONObject(i);
            JSONArray names = broadcast == null ? null : broadcast.optJSONArray("names");
            boolean national = broadcast != null && "national".equalsIgnoreCase(broadcast.optString("market"));
            for (int j = 0; names != null && j < names.length(); j++) {
                String network = names.optString(j);
                ArrayList<String> into = national ? game.networks : game.local;
                if (!network.isEmpty() && !into.contains(network)) into.add(network);
            }
        }
        JSONArray competitors = competition.optJSONArray("competitors");
        for (int i = 0; g.teams && competitors != null && i < competitors.length(); i++) {
            JSONObject side = competitors.optJSONObject(i);
            if (side == null) continue;
            Team team = team(side);
            if ("home".equals(side.optString("homeAway"))) game.home = team;
            else if ("away".equals(side.optString("homeAway"))) game.away = team;
        }
        if (game.home == null || game.away == null) game.home = game.away = null;
        if (game.over()) {
            JSONArray headlines = competition.optJSONArray("headlines");
            if (headlines == null) headlines = e.optJSONArray("headlines");
            JSONObject headline = headlines == null ? null : headlines.optJSONObject(0);
            if (headline != null) {
                JSONArray videos = headline.optJSONArray("video");
                game.clip = videos == null ? null : Highlights.clip(videos.optJSONObject(0));
                String recap = headline.optString("description", "");
                game.recap = recap.isEmpty() ? null : Text.clean(recap);
            }
        }
        return game;
    }

    public static Team team(JSONObject side) {
        JSONObject t = side.optJSONObject("team");
        if (t == null) t = new JSONObject();
        Team team = new Team();
        team.id = t.optString("id");
        team.location = t.optString("location", null);
        team.nickname = t.optString("name", null);
        team.name = t.optString("displayName", ((team.location == null ? "" : team.location) + " "
                + (team.nickname == null ? "" : team.nickname)).trim());
        team.shortName = t.optString("shortDisplayName", team.nickname != null ? team.nickname : team.name);
        team.abbr = t.optString("abbreviation", null);
        team.color = t.optString("color", null);
        team.logo = t.optString("logo", null);
        JSONArray logos = t.optJSONArray("logos");
        if ((team.logo == null || team.logo.isEmpty()) && logos != null && logos.length() > 0)
            team.logo = logos.optJSONObject(0).optString("href", null);
        String score = side.optString("score", "");
        team.score = score.isEmpty() ? null : score;
        return team;
    }

    /** Reads the next JSON value into org.json form. */
    public static Object value(JsonReader r) throws IOException {
        switch (r.peek()) {
            case BEGIN_OBJECT: {
                JSONObject out = new JSONObject();
                r.beginObject();
                while (r.hasNext()) Qr.put(out, r.nextName(), value(r));
                r.endObject();
                return out;
            }
            case BEGIN_ARRAY: {
                JSONArray out = new JSONArray();
                r.beginArray();
                while (r.hasNext()) out.put(value(r));
                r.endArray();
                return out;
            }
            case STRING:
                return r.nextString();
            case NUMBER: {
                String number = r.nextString();
                try {
                    return number.contains(".") || number.contains("e") || number.contains("E")
                            ? (Object) Double.parseDouble(number) : (Object) Long.parseLong(number);
                } catch (NumberFormatException e) {
                    return number;
                }
            }
            case BOOLEAN:
                return r.nextBoolean();
            case NULL:
                r.nextNull();
                return JSONObject.NULL;
            default:
                r.skipValue();
                return JSONObject.NULL;
        }
    }
}
