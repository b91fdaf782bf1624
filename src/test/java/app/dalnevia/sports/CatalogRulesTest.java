package app.dalnevia.sports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the catalog jobs rest on, called directly on the first commit's classes. */
@RunWith(RobolectricTestRunner.class)
public class CatalogRulesTest {
    static final long NOW = System.currentTimeMillis(), MIN = 60_000L;

    static Schedule.Team team(String id, String location, String nickname, String shortName, String abbr) {
        Schedule.Team t = new Schedule.Team();
        t.id = id;
        t.location = location;
        t.nickname = nickname;
        t.name = location + " " + nickname;
        t.shortName = shortName;
        t.abbr = abbr;
        return t;
    }

    static Schedule.Game game(String id, String state, long start, Schedule.Team away, Schedule.Team home,
                              String... networks) {
        Schedule.Game g = new Schedule.Game();
        g.id = id;
        g.group = id.substring(0, id.indexOf(':'));
        g.state = state;
        g.start = start;
        g.away = away;
        g.home = home;
        g.title = away == null ? id : away.name + " at " + home.name;
        g.networks.addAll(Arrays.asList(networks));
        return g;
    }

    static final Schedule.Team KC = team("12", "Kansas City", "Chiefs", "Chiefs", "KC"),
            DEN = team("7", "Denver", "Broncos", "Broncos", "DEN"),
            PHI = team("21", "Philadelphia", "Eagles", "Eagles", "PHI"),
            DAL = team("6", "Dallas", "Cowboys", "Cowboys", "DAL"),
            UNC = team("153", "North Carolina", "Tar Heels", "UNC", "UNC"),
            DUKE = team("150", "Duke", "Blue Devils", "Duke", "DUKE"),
            KU = team("2305", "Kansas", "Jayhawks", "Kansas", "KU");

    static Candidate.Feed feed(String title, String category, long start, String lang) {
        Candidate.Feed f = new Candidate.Feed("cdnlive");
        f.title = title;
        f.category = category;
        f.start = start;
        Candidate c = new Candidate(1, "cdnlive", "https://s.example/" + title.hashCode() + "/" + start);
        c.lang = lang;
        f.streams.add(c);
        return f;
    }

    @Test
    public void listingTitlesFindTheirGame() {
        Schedule.Game nfl = game("nfl:1", "in", NOW - 80 * MIN, KC, DEN, "CBS"),
                later = game("nfl:2", "pre", NOW + 60 * MIN, PHI, DAL, "FOX"),
                college = game("ncaab:3", "in", NOW - 40 * MIN, UNC, DUKE, "ACC Network");
        ArrayList<Catalog.Entry> entries = new ArrayList<>();
        for (Schedule.Game g : Arrays.asList(nfl, later, college)) entries.add(new Catalog.Entry(g));
        Object[][] rows = {
                // title, category, start, language, the game it joins (null: none)
                {"Kansas City Chiefs vs Denver Broncos", "NFL", nfl.start, "en", nfl},
                {"NFL: Broncos - Chiefs", "", 0L, "en", nfl},
                {"KC Chiefs vs Denver", "NFL", nfl.start, "en", nfl},
                {"Eagles @ Cowboys", "American Football", later.start, "en", later},
                {"Chiefs vs Raiders", "NFL", nfl.start, "en", null},
                {"Broncos vs Raiders", "NFL", nfl.start, "en", null},
                {"Chiefs vs Broncos", "NFL", nfl.start + 7 * 60 * MIN, "en", null},
                {"Chiefs vs Broncos", "NFL", nfl.start, "es", null},
                {"Chiefs vs Broncos", "Soccer", nfl.start, "en", null},
                {"UFC 300: Chiefs vs Broncos", "MMA", nfl.start, "en", null},
                {"#11 North Carolina vs No. 3 Duke", "NCAAB", college.start, "en", college},
                {"North Carolina vs Duke", "Women's College Basketball", college.start, "en", null},
                {"Kansas State vs Duke", "NCAAB", college.start, "en", null},
        };
        ArrayList<Candidate.Feed> feeds = new ArrayList<>();
        for (Object[] row : rows) feeds.add(feed((String) row[0], (String) row[1], (Long) row[2], (String) row[3]));
        Catalog.attach(entries, feeds, NOW, 0, new LinkedHashMap<>());
        for (int i = 0; i < rows.length; i++) {
            String url = feeds.get(i).streams.get(0).url;
            for (Catalog.Entry entry : entries) {
                boolean joined = false;
                for (Candidate c : entry.streams) joined |= c.url.equals(url);
                assertEquals(rows[i][0] + " -> " + entry.game.id, rows[i][4] == entry.game, joined);
            }
        }
        // College names: a poll rank is dropped, a written-out place gives the campus short form,
        // and "Kansas State" is not Kansas.
        assertTrue(Matcher.team("No. 5 Kansas", KU, true) >= 0.8);
        assertEquals(0, Matcher.team("Kansas State", KU, true), 0);
        assertTrue(Matcher.team("Texas El Paso", team("2638", "UTEP", "Miners", "UTEP", "UTEP"), true) > 0.65);
        // A venue after the match-up, a clock after the sides, and a club's short name.
        assertEquals("[Eagles, Cowboys]", Arrays.toString(Text.sides("Eagles vs Cowboys @ AT&T Stadium")));
        assertNull(Text.event("Eagles at Cowboys 19:30")[0]);
        assertEquals(Text.key("Los Angeles FC"), Text.key("LAFC"));
    }

    static Candidate official(String a, String b) {
        Candidate c = new Candidate(5, "officialyoutube", "https://www.youtube.com/watch?v=" + a.hashCode());
        c.officialTeamA = a;
        c.officialTeamB = b;
        return c;
    }

    @Test
    public void officialStreamsFitOnlyTheirGameAndChannelsOnlyUnsharedNetworks() {
        Schedule.Game college = game("ncaab:3", "in", NOW, UNC, DUKE, "ACC Network"),
                other = game("ncaab:4", "in", NOW, KU, DUKE),
                nba = game("nba:5", "in", NOW, KC, DEN, "ESPN");
        Candidate ours = official("ncaab|North Carolina", "Duke"), plain = new Candidate(1, "cdnlive", "u");
        assertTrue(Broadcasts.compatible(college, ours));
        assertTrue(Broadcasts.compatible(college, official("ncaab|Duke Blue Devils", "UNC")));
        assertFalse(Broadcasts.compatible(other, ours));
        assertFalse(Broadcasts.compatible(nba, ours));
        assertTrue(Broadcasts.compatible(nba, plain));
        Schedule.Game card = game("ev:abc", "in", NOW, null, null);
        card.group = "mma";
        assertTrue(Broadcasts.compatible(card, official("mma|UCabc", "ONE Fight Night")));
        assertFalse(Broadcasts.compatible(nba, official("mma|UCabc", "ONE Fight Night")));
        assertEquals(Arrays.asList(plain, ours), Broadcasts.forGame(college, Arrays.asList(plain, ours)));

        // A network names one game only while no other unfinished game near it lists it.
        Schedule.Game espn = game("nba:6", "pre", NOW + 60 * MIN, KU, UNC, "ESPN2"),
                farLater = game("nba:7", "pre", NOW + 5 * 60 * MIN, KU, UNC, "ESPN"),
                over = game("nba:8", "post", NOW - 60 * MIN, KU, UNC, "ESPN");
        espn.local.add("ESPN");
        List<Schedule.Game> slate = Arrays.asList(nba, espn, farLater, over, college);
        assertFalse(Broadcasts.unambiguous(nba, Text.network("ESPN HD"), slate));
        assertTrue(Broadcasts.unambiguous(nba, Text.network("ESPN"), Arrays.asList(nba, farLater, over, college)));
        assertTrue(Broadcasts.unambiguous(college, Text.network("ACC Network"), slate));
        assertFalse(Broadcasts.unambiguous(college, null, slate));
    }

    static Candidate stream(String provider, String url, Boolean hd) {
        Candidate c = new Candidate(1, provider, url);
        c.hd = hd;
        return c;
    }

    @Test
    public void gameStreamsRankBestFirst() {
        Schedule.Game ours = game("nfl:9001", "in", NOW, KC, DEN, "NBC"),
                rival = game("nba:9002", "in", NOW, KU, UNC, "ESPN");
        Catalog.Entry entry = new Catalog.Entry(ours), other = new Catalog.Entry(rival);
        Candidate official = stream("officialyoutube", "o", true), plain = stream("cdnlive", "p", null),
                weak = stream("fawa", "w", null), failed = stream("daddy", "f", true),
                alt = stream("cdnlive", "a", true), spanish = stream("cdnlive", "es", true),
                shared = stream("cdnlive", "shared", true), nbc = stream("cdnlive", "nbc", null),
                espn = stream("cdnlive", "espn", true), checked = stream("cdnlive", "checked", false),
                gone = stream("streamfree", "gone", true), sharp = stream("cdnlive", "sharp", true);
        alt.label = "ManningCast";
        spanish.lang = "es";
        nbc.channel = true;
        nbc.channelName = "NBC HD";
        espn.channel = true;
        espn.channelName = "ESPN";
        entry.streams.addAll(Arrays.asList(alt, weak, spanish, failed, nbc, plain, sharp, shared, espn, checked, gone,
                official));
        other.streams.add(stream("cdnlive", "shared", true));
        // Failures other tests left would lower these providers; they are put back after.
        java.util.HashMap<String, Long> before = new java.util.HashMap<>(Health.failed);
        Health.failed.clear();
        Health.failed(failed);
        Verifier.working.put(checked.id(), System.currentTimeMillis());
        Verifier.dead.put(gone.id(), System.currentTimeMillis());
        Catalog.known.put(ours.id, entry);
        Catalog.known.put(rival.id, other);
        try {
            // Not English, on another live game's url, on another game's network: out. Scores:
            // checked 56 - 15 + 60; official 82 + 12; sharp 56 + 12; plain 56; nbc 56 - 6; weak 25;
            // gone 76 + 12 - 150; failed 60 + 12 - 6 - 200; alt 56 + 12 - 400.
            ArrayList<String> ranked = new ArrayList<>();
            for (Candidate c : Catalog.streams(ours.id, false)) ranked.add(c.url);
            assertEquals(Arrays.asList("checked", "o", "sharp", "p", "nbc", "w", "gone", "f", "a"), ranked);
        } finally {
            Catalog.known.remove(ours.id);
            Catalog.known.remove(rival.id);
            Verifier.working.remove(checked.id());
            Verifier.dead.remove(gone.id());
            Health.failed.clear();
            Health.failed.putAll(before);
        }
    }

    static Schedule.Game read(String group, String event) throws Exception {
        try (JsonReader r = new JsonReader(new StringReader(event))) {
            return Schedule.event(r, Sports.get(group), Sports.get(group).league, 42L);
        }
    }

    static String event(String id, String state, String name, String competitors, String extra) {
        return "{" + id + "\"name\":\"Away at Home\",\"date\":\"2026-12-16T01:00Z\",\"status\":{\"type\":{\"state\":\""
                + state + "\",\"name\":\"" + name + "\",\"shortDetail\":\"d\"}},\"competitions\":[{" + extra
                + "\"competitors\":[" + competitors + "]}]}";
    }

    static final String SIDES = "{\"homeAway\":\"home\",\"score\":\"55\",\"team\":{\"id\":\"150\",\"location\":\"Duke\","
            + "\"name\":\"Blue Devils\",\"displayName\":\"Duke Blue Devils\",\"abbreviation\":\"DUKE\"}},"
            + "{\"homeAway\":\"away\",\"score\":\"51\",\"team\":{\"id\":\"153\",\"displayName\":\"North Carolina Tar Heels\"}}";

    @Test
    public void espnEventsReadAsGamesWithTheirState() throws Exception {
        Schedule.Game half = read("ncaab", event("\"id\":\"401\",", "in", "STATUS_HALFTIME", SIDES,
                "\"broadcasts\":[{\"market\":\"national\",\"names\":[\"ESPN\"]},{\"market\":\"home\",\"names\":[\"RSN\"]}],"));
        assertEquals("ncaab:401", half.id);
        assertEquals("break", half.state);
        assertTrue(half.live());
        assertEquals("Duke Blue Devils", half.home.name);
        assertEquals("Blue Devils", half.home.nickname);
        assertEquals("51", half.away.score);
        assertEquals(Arrays.asList("ESPN"), half.networks);
        assertEquals(Arrays.asList("RSN"), half.local);
        assertEquals(Schedule.time("2026-12-16T01:00:00Z"), half.start);
        assertEquals("in", read("ncaab", event("\"id\":\"402\",", "in", "STATUS_IN_PROGRESS", SIDES, "")).state);
        Schedule.Game done = read("nba", event("\"id\":\"403\",", "post", "STATUS_FINAL", SIDES,
                "\"headlines\":[{\"description\":\"Duke won.\",\"video\":[{\"id\":\"9\",\"headline\":\"Clip\","
                        + "\"links\":{\"source\":{\"HLS\":{\"href\":\"https://h/9.m3u8\"}}}}]}],"));
        assertTrue(done.over());
        assertFalse(done.live());
        assertEquals("Duke won.", done.recap);
        assertEquals("https://h/9.m3u8", ((JSONObject) done.clip).optString("hls"));
        assertEquals("pre", read("nba", "{\"id\":\"404\",\"competitions\":[{\"competitors\":[" + SIDES + "]}]}").state);
        // Event groups and one-sided games have no sides; no id, no game.
        assertNull(read("golf", event("\"id\":\"405\",", "in", "", SIDES, "")).home);
        assertNull(read("nba", event("\"id\":\"406\",", "pre", "", SIDES.substring(0, SIDES.indexOf("},{") + 1), "")).home);
        assertNull(read("nba", event("", "pre", "", SIDES, "")));
    }

    @Test
    public void cachedBoardsServeOnlyWhileFresh() throws Exception {
        Sports.Group nba = Sports.get("nba");
        String past = "20200101", key = nba.path + "@" + past + Schedule.scoreboardQuery(nba.path);
        Schedule.Game live = game("nba:1", "in", NOW, KU, UNC), done = game("nba:2", "post", NOW - 120 * MIN, KU, UNC);
        ArrayList<Schedule.Game> board = new ArrayList<>(Arrays.asList(done));
        try {
            // A finished day holds for hours; a board with a game on for half a minute.
            Schedule.cache.put(key, new Schedule.Cached(System.currentTimeMillis() - 10 * MIN, board));
            assertEquals(board, Catalog.scoreboard(nba, past).get());
            Schedule.cache.put(key, new Schedule.Cached(System.currentTimeMillis() - 40_000L,
                    new ArrayList<>(Arrays.asList(live))));
            assertTrue(Catalog.scoreboard(nba, past).get().isEmpty());
            assertFalse(Schedule.stands(new Schedule.Cached(System.currentTimeMillis() - 6 * MIN, new ArrayList<>()),
                    nba, Schedule.day(0)));
            assertTrue(Schedule.stands(new Schedule.Cached(System.currentTimeMillis() - 4 * MIN, new ArrayList<>()),
                    nba, Schedule.day(0)));
        } finally {
            Schedule.cache.remove(key);
        }
    }

    @Test
    public void homeStaysLoadingUntilTheListingsOpen() throws Exception {
        App.up.await();
        synchronized (Catalog.HOME) {
            Catalog.listingsAsked = false;
            Catalog.listingsOpen = false;
            Catalog.lastHome = null;
        }
        JSONObject home = Catalog.answer(null);
        for (long end = System.currentTimeMillis() + 30_000; (!home.has("count") || home.optBoolean("schedulePending"))
                && System.currentTimeMillis() < end; Thread.sleep(200)) home = Catalog.answer(null);
        assertFalse(home.toString(), home.optBoolean("schedulePending"));
        assertTrue(home.optBoolean("loading"));
        Catalog.modulesReady();
        for (long end = System.currentTimeMillis() + 60_000; home.optBoolean("loading")
                && System.currentTimeMillis() < end; Thread.sleep(200)) home = Catalog.answer(null);
        assertFalse(home.toString(), home.optBoolean("loading"));
    }
}
