package app.dalnevia.sports;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** ESPN highlight clips for recently finished games. */
public abstract class Highlights {
	// Sports whose scoreboards are scanned for highlights.
	public static final HashSet<String> SPORTS = new HashSet<>(Arrays.asList(
		"football", "basketball", "baseball", "hockey"));
	/**
	 * Keyed by game id and pruned only in days().
	 */
	public static final ConcurrentHashMap<String,Schedule.Game> listed = new ConcurrentHashMap<>();

	public static JSONArray days(int back) {
		var fs = new ArrayList<Future<ArrayList<Schedule.Game>>>();
		for (var g : Sports.ALL) {
			// Only shown, scheduled team sports listed in SPORTS.
			if (!Prefs.shown(g.id) || !g.scheduled() || !g.teams || !SPORTS.contains(g.sport)) continue;
			// back must be zero or negative. days(-1) fetches today and yesterday, and a positive
			// value fetches nothing.
			for (int i = 0; i >= back; i--) fs.add(Catalog.scoreboard(g, Schedule.day(i)));
		}
		// Finished games by id, across all fetched days.
		var games = new LinkedHashMap<String,Schedule.Game>();
		// Each future waits up to 20 s in turn. A failed day is skipped, and a game seen on
		// several days keeps its last copy.
		for (var f : fs) try {
			for (var g : f.get(20, TimeUnit.SECONDS)) {
				// NFL games are kept even without a clip.
				if (g.over() && (g.clip != null || "nfl".equals(g.group))) games.put(g.id, g);
			}
		} catch (Exception ignore) {}
		var now = System.currentTimeMillis();
		// Forget games listed more than nine days ago.
		listed.values().removeIf(new java.util.function.Predicate<Schedule.Game>() {
			// Nine days is 777_600_000 ms.
			@Override public boolean test(Schedule.Game g) { return g.start < now - 9L * 24 * 60 * 60_000; }
		});
		listed.putAll(games);
		var list = new ArrayList<>(games.values());
		// Newest first, so the per-league caps favour the most recent games.
		list.sort((a, b) -> Long.compare(b.start, a.start));
		// Queue full-highlight lookups for finished games, capped per league.
		var inFlight = FullHighlights.found;
		var launched = new HashMap<String,Integer>();
		for (var g : list) {
			var cached = inFlight.get(g.id);
			if (FullHighlights.current(cached, false)) {
				// A still-current result is applied again instead of fetched.
				FullHighlights.condensed(g.id, cached.items);
				continue;
			}
			switch (g.group) {
			case "mlb": case "nba": case "nfl": case "nhl": case "wnba":
			case "ncaab": case "ncaaf":
				// The count rises before queued.add, so a game that is already queued still uses
				// one of the 8 (ncaab) or 24 slots.
				if (FullHighlights.off(g.group) || !"post".equals(g.state)
					|| launched.merge(g.group, 1, Integer::sum) > ("ncaab".equals(g.group) ? 8 : 24)
					|| !FullHighlights.queued.add(g.id)) break;
				// queued.add before execute keeps repeated calls from launching the same lookup
				// twice.
				FullHighlights.ahead.execute(new ChecksRunnable(23, g));
				break;
			default:
				break;
			}
		}
		var out = new JSONArray();
		for (var g : list) {
			var json = Catalog.json(new Catalog.Entry(g));
			withLong(json);
			out.put(json);
		}
		return out;
	}

	// Finished games of the last 36 hours, cached for five minutes.
	public static JSONArray recent() {
		var now = System.currentTimeMillis();
		var now2 = android.os.SystemClock.elapsedRealtime();
		JSONArray games;
		// Cache age uses elapsedRealtime while game starts are wall-clock. Fetching happens
		// outside the lock, so concurrent misses may each fetch, and the last one stores.
		synchronized (RECENT) {
			games = recent;
			if (games != null && now2 - recentAt > 5 * 60_000) games = null;
		}
		if (games == null) {
			games = days(-1);
			var fresh = new JSONArray();
			for (int i = 0; i < games.length(); i++)
				if (games.optJSONObject(i).optLong("start") > now - 36 * 60 * 60_000) fresh.put(games.optJSONObject(i));
			synchronized (RECENT) {
				recent = games = fresh;
				recentAt = now2;
			}
		}
		var out = new JSONArray();
		// Filtering by shown groups after the cache lets preference changes apply without a
		// refetch.
		for (int i = 0; i < games.length(); i++)
			if (Prefs.shown(games.optJSONObject(i).optString("group")))
				out.put(games.optJSONObject(i));
		return out;
	}

	// Cache of recent(), guarded by RECENT.
	public static final Object RECENT = new Object();
	public static JSONArray recent;
	public static long recentAt;

	/** The home strip: the recent games with their long highlights. */
	public static JSONArray read() {
		return latest().optJSONArray("games");
	}

	public static JSONObject latest() {
		var games = recent();
		var out = new JSONArray();
		for (int i = 0; i < games.length(); i++)
			try {
				// Copying keeps withLong from altering objects held in the recent cache.
				var g = new JSONObject(games.optJSONObject(i).toString());
				withLong(g);
				out.put(g);
			} catch (Exception ignore) {}
		return Qr.of("games", out, "at", System.currentTimeMillis());
	}

	public static void withLong(JSONObject g) {
		var id = g.optString("id");
		// Attach cached full-highlight items while they are still fresh.
		var full = FullHighlights.found.get(id);
		// Non-empty results stay valid for 6 h, while empty ones last as long as noneFor allows.
		var items = full == null || SystemClock.elapsedRealtime() - full.at
			> (full.items.length() > 0 ? 6 * 60 * 60_000L : FullHighlights.noneFor(full)) ? null : full.items;
		// Stale keys are removed first so an expired result leaves nothing behind.
		g.remove("long");
		g.remove("full");
		if (items != null) Qr.put(g, "long", items);
		var c = items == null ? null : items.optJSONObject(0);
		if (c != null)
			Qr.put(g, "full", Qr.of("label", c.optString("label"), "duration", c.optInt("duration")));
	}

	public static JSONObject game(String event) throws Exception {
		// The event has the form "group:id". Without a colon, group stays null and the call
		// throws.
		int slash = event.indexOf(':');
		var group = slash < 0 ? null : Sports.get(event.substring(0, slash));
		if (group == null || !group.scheduled())
			throw new Exception("No highlights for this one.");
		var json = new JSONObject(Http.get("https://site.api.espn.com/apis/site/v2/sports/"
			+ group.path + "/summary?event=" + event.substring(slash + 1)));
		// The first clip titled as highlights goes first; the rest keep their order.
		var videos = json.optJSONArray("videos");
		var highlights = new ArrayList<JSONObject>();
		var other = new ArrayList<JSONObject>();
		for (int i = 0; videos != null && i < videos.length(); i++) {
			var clip = clip(videos.optJSONObject(i));
			if (clip == null) continue;
			(clip.optString("title").toLowerCase(
				Locale.US).contains("highlight") && highlights.isEmpty() ? highlights
					: other).add(clip);
		}
		highlights.addAll(other);
		var story = json.optJSONObject("article");
		var summary = story == null ? null : Text.clean(story.optString("description", ""));
		var headline = story == null ? null : Text.clean(story.optString("headline", ""));
		return Qr.of("clips", new JSONArray(highlights),
			"headline", headline == null || headline.isEmpty() ? (Object) JSONObject.NULL : headline,
			"story", summary == null || summary.isEmpty() ? (Object) JSONObject.NULL
				: summary.replaceFirst("^[—–-]\\s*", ""));
	}

	public static JSONObject clip(JSONObject video) {
		var src = video == null ? null : video.optJSONObject("links");
		var sources = src == null ? null : src.optJSONObject("source");
		if (sources == null) return null;
		var hls = sources.optJSONObject("HLS");
		var hd = sources.optJSONObject("HD");
		var url = hls == null ? null : hls.optString("href", null);
		// The HD href is preferred, with the source-level href as the fallback.
		var mp4 = hd != null ? hd.optString("href", null) : sources.optString("href", null);
		// A clip needs at least one playable URL.
		if (url == null && mp4 == null) return null;
		return Qr.of("id", video.optString("id"),
			"title", Text.clean(video.optString("headline")), "duration", video.optInt("duration"),
			"thumb", video.optString("thumbnail", null), "hls", url, "mp4", mp4);
	}
}
