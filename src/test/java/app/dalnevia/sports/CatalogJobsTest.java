package app.dalnevia.sports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The catalog's jobs as the page calls them through the Bridge, against the stand-in servers and
 * stubs/server/games.json: the home slate, day schedules and a sport page, a game with its ranked
 * streams, team browse and search, highlights, full highlights, clips and league shelves.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogJobsTest {
    static final String LIVE = "nfl:401772101", FINAL = "nfl:401772102", LATER = "nba:401810201";
    static Page page;

    /** The one page of this class, its listings opened as the page does when it is up. */
    static Page page() throws Exception {
        if (page == null) {
            page = Page.start();
            value("pageUp", "");
        }
        return page;
    }

    static Object value(String method, String args) throws Exception {
        JSONObject answer = page.call(method, args);
        assertNotNull(method + " was not answered", answer);
        assertFalse(method + ": " + answer.optString("error"), answer.has("error"));
        return answer.opt("value");
    }

    static JSONObject object(String method, String args) throws Exception {
        page();
        return (JSONObject) value(method, args);
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optJSONObject(i));
        return out;
    }

    static JSONObject byId(JSONArray a, String id) {
        for (JSONObject o : list(a)) if (id.equals(o.optString("id"))) return o;
        return null;
    }

    @Test
    public void homeSlateShowsLiveGamesAndTheDayByLeague() throws Exception {
        JSONObject home = object("home", "{}");
        for (long end = System.currentTimeMillis() + 60_000; home.optBoolean("loading")
                && System.currentTimeMillis() < end; ) {
            page.run(1000);
            home = (JSONObject) value("home", "{}");
        }
        assertFalse("still loading: " + home, home.optBoolean("loading"));
        assertEquals(Schedule.day(0), home.optString("day"));
        JSONObject live = byId(home.optJSONArray("live"), LIVE);
        assertNotNull(home.optJSONArray("live").toString(), live);
        assertEquals("in", live.optString("state"));
        assertEquals("Kansas City Chiefs at Denver Broncos", live.optString("title"));
        assertNotNull(byId(home.optJSONArray("live"), "ncaab:401830501"));
        // Today's unfinished games are in their league's row.
        JSONObject nba = byId(home.optJSONArray("groups"), "nba");
        JSONObject later = byId(object("schedule", "{\"offset\":0}").optJSONArray("games"), LATER);
        if (later != null && !"post".equals(later.optString("state")))
            assertNotNull(home.optJSONArray("groups").toString(), byId(nba.optJSONArray("games"), LATER));
        for (JSONObject group : list(home.optJSONArray("groups")))
            for (JSONObject game : list(group.optJSONArray("games"))) {
                assertEquals(group.optString("id"), game.optString("group"));
                assertFalse("finished game in a league row", "post".equals(game.optString("state")));
            }
    }

    @Test
    public void daySchedulesAndSportPageListTheirGames() throws Exception {
        JSONObject today = object("schedule", "{\"offset\":0}");
        assertEquals(Schedule.day(0), today.optString("day"));
        // The live game started 80 minutes ago; just after midnight it is on yesterday's board.
        JSONObject live = byId(today.optJSONArray("games"), LIVE);
        if (live == null) live = byId(object("schedule", "{\"offset\":-1}").optJSONArray("games"), LIVE);
        assertNotNull(today.toString(), live);
        assertEquals("8:41 - 3rd", live.optString("detail"));
        JSONObject done = finalGame();
        assertEquals("post", done.optString("state"));
        assertEquals("27", done.optJSONObject("away").optString("score"));

        JSONObject sport = object("sport", "{\"id\":\"nba\"}");
        assertEquals("basketball", sport.optString("sport"));
        JSONObject found = null;
        for (JSONObject day : list(sport.optJSONArray("days"))) {
            for (JSONObject game : list(day.optJSONArray("games"))) assertEquals("nba", game.optString("group"));
            JSONObject game = byId(day.optJSONArray("games"), LATER);
            if (game != null) {
                found = game;
                assertEquals(Schedule.localDayOf(game.optLong("start")), day.optString("day"));
            }
        }
        assertNotNull(sport.toString(), found);
    }

    /** The finished game, on yesterday's board or the day before's (times move with the server's start). */
    static JSONObject finalGame() throws Exception {
        for (int offset = -1; offset >= -2; offset--) {
            JSONObject game = byId(object("schedule", "{\"offset\":" + offset + "}").optJSONArray("games"), FINAL);
            if (game != null) return game;
        }
        throw new AssertionError(FINAL + " on no recent day");
    }

    @Test
    public void gamePageRanksTheWorkingStreamFirst() throws Exception {
        page();
        page.drive(90_000, () -> "ok".equals(Verifier.state(LIVE)));
        JSONObject game = object("game", "{\"id\":\"" + LIVE + "\"}");
        JSONArray streams = game.optJSONArray("list");
        assertTrue(game.toString(), streams.length() >= 2);
        assertEquals(streams.length(), game.optInt("streams"));
        assertTrue(game.optBoolean("streamsExact"));
        assertEquals("ok", game.optString("ready"));
        JSONObject first = streams.optJSONObject(0);
        assertEquals(1, first.optInt("number"));
        assertTrue("working stream not first: " + streams, first.optBoolean("works"));
        for (JSONObject s : list(streams)) {
            assertEquals("CBS", s.optString("label"));
            assertEquals("en", s.optString("lang"));
        }
    }

    @Test
    public void teamsBrowseALeagueAndSearchAcrossLeagues() throws Exception {
        JSONArray nba = object("teams", "{\"group\":\"nba\"}").optJSONArray("teams");
        ArrayList<String> names = new ArrayList<>();
        for (JSONObject team : list(nba)) {
            assertEquals("nba", team.optString("group"));
            names.add(team.optString("name"));
        }
        assertTrue(names.toString(), names.contains("Boston Celtics") && names.contains("Los Angeles Lakers"));

        JSONArray found = (JSONArray) value("searchTeams", "{\"q\":\"bos\"}");
        ArrayList<String> hits = new ArrayList<>();
        for (JSONObject team : list(found)) hits.add(team.optString("group") + " " + team.optString("name"));
        assertTrue(hits.toString(), hits.contains("nba Boston Celtics") && hits.contains("mlb Boston Red Sox")
                && hits.contains("nhl Boston Bruins"));
        assertFalse(hits.toString(), hits.contains("nba Los Angeles Lakers"));
    }

    @Test
    public void highlightsOfRecentGamesClipsAndFullHighlights() throws Exception {
        JSONObject done = finalGame();
        JSONObject clips = object("gameHighlights", "{\"id\":\"" + FINAL + "\"}");
        assertEquals("Eagles hold off Cowboys", clips.optString("headline"));
        assertTrue(clips.toString(), clips.optJSONArray("clips").optJSONObject(0).optString("hls")
                .endsWith("/vod/espn-44012301/index.m3u8"));

        // "more": the condensed game is still being looked for; the page asks again.
        String ask = "{\"id\":\"" + FINAL + "\",\"fresh\":true}";
        JSONObject found = object("fullHighlights", ask);
        for (long end = System.currentTimeMillis() + 30_000; found.optBoolean("more")
                && System.currentTimeMillis() < end; found = object("fullHighlights", ask)) page.run(500);
        JSONArray items = found.optJSONArray("items");
        assertEquals(items.toString(), 2, items.length());
        JSONObject full = items.optJSONObject(0), condensed = items.optJSONObject(1);
        assertEquals("Full highlights", full.optString("label"));
        assertEquals("nflEagDal15", full.optString("video"));
        assertEquals("Condensed game", condensed.optString("label"));
        assertEquals("ok", condensed.optString("kind"));
        JSONObject clip = object("clip", "{\"kind\":\"tube\",\"video\":\"nflEagDal15\",\"title\":\"t\"}");
        assertTrue(clip.toString(), clip.optString("url").endsWith("/vod/nflEagDal15/index.m3u8"));
        clip = object("clip", condensed.toString());
        assertTrue(clip.toString(), clip.optString("url").endsWith("/vod/7412345678901/index.m3u8"));

        // The recent strip reads today's and yesterday's boards.
        JSONObject recent = byId(object("highlights", "{}").optJSONArray("games"), FINAL);
        long start = done.optLong("start");
        boolean recentDay = Schedule.localDayOf(start).compareTo(Schedule.day(-1)) >= 0
                && start > System.currentTimeMillis() - 36 * 3_600_000L;
        assertEquals(recentDay, recent != null);
        if (recent != null) assertEquals("nflEagDal15", recent.optJSONArray("long").optJSONObject(0).optString("video"));
    }

    @Test
    public void leagueShelfShowsWhileItRefreshesAndGoesWithoutVideos() throws Exception {
        page();
        JSONObject row = Qr.of("group", "nfl", "name", "NFL", "title", "More from the NFL", "rank", 1,
                "sport", "football", "videos", new JSONArray().put(Qr.of("id", "saved1", "title", "Top 10 plays")));
        synchronized (LeagueVideos.kept) {
            LeagueVideos.kept.remove("nfl");
            LeagueVideos.restored = false;
        }
        Files.write(new File(App.context.getCacheDir(), "league-videos.json").toPath(),
                Qr.of("nfl", Qr.of("at", System.currentTimeMillis() - 60_000, "row", row)).toString().getBytes());
        JSONObject shelves = object("videos", "{\"cached\":true}");
        JSONObject saved = shelves.optJSONArray("rows").optJSONObject(0);
        assertEquals(shelves.toString(), "nfl", saved.optString("group"));
        assertEquals("saved1", saved.optJSONArray("videos").optJSONObject(0).optString("id"));
        assertTrue(shelves.optInt("pending") > 0);
        // The refresh finds no highlight upload on the league's channel (its one video is a game's).
        page.drive(30_000, () -> LeagueVideos.reading.get("nfl").isDone());
        shelves = object("videos", "{\"cached\":true}");
        assertEquals(shelves.toString(), 0, shelves.optJSONArray("rows").length());
    }
}
