/*
 * Fetches team lists for sports groups from a public sports site API, caches them per group, and
 * serves them for browsing and name search. all() fills the every cache with a group's active
 * teams, and browse() fills ranked with a college poll. Both caches store Kept entries stamped
 * with SystemClock.elapsedRealtime() and skip storing empty results, so a failed or empty fetch is
 * retried on the next call. entry() turns each team into one shared record shape, and marked()
 * hands out copies of those records without the internal search key and with a favorite flag.
 * search() fans all() out over the net pool and scores the matches.
 */
package app.dalnevia.sports;

import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Teams. The team lists come from ESPN's public JSON API and are cached per group for a
 * while; they are used for browsing and for searching teams by name.
 */
public abstract class Teams
{
    /**
     * Maps a group id to the Kept list of all its active teams; cached lists are returned as is,
     * so callers must not change them.
     */
    public static final ConcurrentHashMap every = new ConcurrentHashMap();
    /**
     * Maps a college group id to the Kept list of its current poll, in poll order.
     */
    public static final ConcurrentHashMap ranked = new ConcurrentHashMap();

    /** A fetched list of teams and when it was fetched. */
    public static final class Kept
    {
        /**
         * Fetch time in SystemClock.elapsedRealtime() milliseconds, which are counted since boot,
         * so cache ages are not affected by wall-clock changes.
         */
        public final long at;
        public final ArrayList list;

        public Kept(long at, ArrayList list)
        {
            this.at = at;
            this.list = list;
        }
    }

    /**
     * Four worker threads run search fetches in parallel; with more shown groups than that, the
     * extra fetches queue.
     */
    public static final ExecutorService net = Executors.newFixedThreadPool(4, App.quiet("dalnevia-teams"));

    // every active team in one group, alphabetical, kept for twelve hours
    public static List all(Sports.Group g) throws IOException
    {
        // The 12-hour check below is 43,200,000 ms; a stale or missing entry falls through to a
        // new fetch.
        Kept hit = (Kept) every.get(g.id);
        if (hit != null && SystemClock.elapsedRealtime() - hit.at < 12 * 60 * 60 * 1000L)
            return hit.list;
        ArrayList list = new ArrayList();
        try
        {
            JSONObject j = new JSONObject(Http.page("https://site.api.espn.com/apis/site/v2/sports/" + g.path
                    + "/teams?limit=1000", null, 20000).body);
            JSONArray sports = j.optJSONArray("sports");
            // Only the first sport and its first league are read; a missing level leaves teams
            // null, so the loop adds nothing and an empty list is returned and not cached.
            JSONArray leagues = sports == null || sports.length() == 0 ? null : sports.optJSONObject(0).optJSONArray("leagues");
            JSONArray teams = leagues == null || leagues.length() == 0 ? null : leagues.optJSONObject(0).optJSONArray("teams");
            for (int i = 0; teams != null && i < teams.length(); i++)
            {
                JSONObject t = teams.optJSONObject(i) == null ? null : teams.optJSONObject(i).optJSONObject("team");
                // A team without an isActive field counts as active.
                if (t == null || !t.optBoolean("isActive", true))
                    continue;
                list.add(entry(g, t, 0));
            }
        }
        catch (JSONException e)
        {
            // A malformed body becomes an IOException, so callers only handle one failure type.
            throw new IOException("The teams couldn't be read.");
        }
        // Sorting by the search key gives the alphabetical order; teams with equal keys keep their
        // fetched order.
        list.sort((x, y) -> ((JSONObject) x).optString("key").compareTo(((JSONObject) y).optString("key")));
        if (!list.isEmpty())
            every.put(g.id, new Kept(SystemClock.elapsedRealtime(), list));
        return list;
    }

    // the browse view: the current poll (AP Top 25 preferred) for college, every team otherwise
    public static JSONObject browse(Sports.Group g) throws IOException
    {
        // An unknown group id gives an empty, non-poll view instead of an error.
        if (Sports.get(g.id) == null)
            return Qr.of("top", false, "teams", new JSONArray());
        // Groups whose id starts with "ncaa" show a poll, cached for four hours; all others show
        // every team through all().
        boolean poll = g.id.startsWith("ncaa");
        List list;
        if (poll)
        {
            Kept hit = (Kept) ranked.get(g.id);
            if (hit != null && SystemClock.elapsedRealtime() - hit.at < 4 * 60 * 60 * 1000L)
                list = hit.list;
            else
            {
                ArrayList l = new ArrayList();
                try
                {
                    JSONArray polls = new JSONObject(Http.page("https://site.api.espn.com/apis/site/v2/sports/"
                            + g.path + "/rankings", null, 20000).body).optJSONArray("rankings");
                    JSONObject ap = null;
                    // The first poll is taken as a default and is replaced by each later poll
                    // named "AP Top 25", so that poll wins whenever the body has one.
                    for (int i = 0; polls != null && i < polls.length(); i++)
                        if (ap == null || "AP Top 25".equals(polls.optJSONObject(i).optString("name")))
                            ap = polls.optJSONObject(i);
                    JSONArray rows = ap == null ? null : ap.optJSONArray("ranks");
                    for (int i = 0; rows != null && i < rows.length(); i++)
                    {
                        JSONObject row = rows.optJSONObject(i), t = row == null ? null : row.optJSONObject("team");
                        if (t != null)
                            l.add(entry(g, t, row.optInt("current", i + 1)));
                    }
                }
                catch (JSONException e)
                {
                    throw new IOException("The rankings couldn't be read.");
                }
                if (!l.isEmpty())
                    ranked.put(g.id, new Kept(SystemClock.elapsedRealtime(), l));
                list = l;
            }
        }
        else
            list = all(g);
        // "top" tells the caller whether the list is a ranked poll.
        return Qr.of("top", poll, "teams", marked(list));
    }

    public static JSONObject entry(Sports.Group g, JSONObject t, int rank)
    {
        // Without displayName the name is built from location and name, trimmed so a missing part
        // leaves no stray space.
        String name = t.optString("displayName", (t.optString("location") + " " + t.optString("name")).trim());
        String logo = t.optString("logo", null);
        JSONArray logos = t.optJSONArray("logos");
        // A missing or empty "logo" falls back to the href of the first entry in "logos".
        if ((logo == null || logo.isEmpty()) && logos != null && logos.length() > 0)
            logo = logos.optJSONObject(0).optString("href", null);
        JSONObject entry = Qr.of("id", t.optString("id"), "group", g.id, "league", g.name, "name", name,
                "short", t.optString("shortDisplayName", t.optString("name")), "abbr", t.optString("abbreviation"),
                "nickname", t.optString("name"), "color", t.optString("color", null), "logo", logo, "rank", rank);
        // the search key: full name, location, abbreviation and short name
        Qr.put(entry, "key", Text.key(name + " " + t.optString("location") + " "
                + t.optString("abbreviation") + " " + t.optString("shortDisplayName")));
        return entry;
    }

    // copies of the teams without their search key and with their favorite flag, in the same order
    public static JSONArray marked(List list)
    {
        // Each record is copied through its JSON text, so removing the key and adding "fav" never
        // touches the cached records.
        JSONArray out = new JSONArray();
        JSONArray favs = Prefs.teams();
        for (JSONObject e : (List<JSONObject>) list)
        {
            JSONObject mark;
            try
            {
                mark = new JSONObject(e.toString());
            }
            catch (JSONException x)
            {
                mark = new JSONObject();
            }
            mark.remove("key");
            boolean fav = false;
            String grp = mark.optString("group"), id = mark.optString("id");
            // The favorite scan stops at the first saved team that Prefs.same matches to this
            // group and id.
            for (int i = 0; !fav && i < favs.length(); i++)
                fav = Prefs.same(grp, id, favs.optJSONObject(i));
            Qr.put(mark, "fav", fav);
            out.put(mark);
        }
        return out;
    }

    /**
     * The sort position of a record's group, with 99 for a group id that is not known.
     */
    public static int order(JSONObject e)
    {
        Sports.Group g = Sports.get(e.optString("group"));
        return g == null ? 99 : g.rank;
    }

    // teams of every shown group whose search key holds each word of the query, best matches first
    public static JSONArray search(String q)
    {
        // An empty or blank query gives a key whose first word is empty, and the search returns
        // nothing.
        String[] words = Text.key(q).split(" ");
        if (words.length == 0 || words[0].isEmpty())
            return new JSONArray();
        ArrayList futures = new ArrayList();
        ArrayList groups = new ArrayList();
        // Only groups that have team lists, are scheduled and are shown in the preferences are
        // searched.
        for (Sports.Group g : (List<Sports.Group>) Sports.ALL)
            if (g.teams && g.scheduled() && Prefs.shown(g.id))
                groups.add(g);
        for (Sports.Group g : (ArrayList<Sports.Group>) groups)
            futures.add(net.submit((Callable<List>) () -> all(g)));
        ArrayList matches = new ArrayList();
        // One 15-second deadline covers all the fetches together; each wait uses what is left, but
        // at least 1 ms.
        long deadline = SystemClock.elapsedRealtime() + 15000;
        for (Future f : (ArrayList<Future>) futures)
        {
            List l;
            try
            {
                long now = SystemClock.elapsedRealtime();
                l = (List) f.get(Math.max(1, deadline - now), TimeUnit.MILLISECONDS);
            }
            catch (Exception e)
            {
                // A group that fails or times out is skipped, so a partial result is still
                // returned.
                continue;
            }
            for (JSONObject e : (List<JSONObject>) l)
            {
                // Padding the key with spaces and testing " " + word makes each query word match
                // the start of some key word, so "ang" matches "los angeles" but "geles" does not.
                String key = " " + e.optString("key") + " ";
                boolean all = true;
                for (int i = 0; all && i < words.length; i++)
                    all = key.contains(" " + words[i]);
                if (!all)
                    continue;
                String query = String.join(" ", words);
                // An exact match of abbreviation, nickname or short name scores 50, a name or
                // short name that starts with the query scores 30, and any other match 10;
                // non-college teams then get 5 more, so an exact abbreviation match outside
                // college scores 55.
                int score = query.equals(Text.key(e.optString("abbr"))) ? 50
                        : query.equals(Text.key(e.optString("nickname"))) ? 50
                          : query.equals(Text.key(e.optString("short"))) ? 50
                            : Text.key(e.optString("name")).startsWith(query) ? 30
                              : Text.key(e.optString("short")).startsWith(query) ? 30 : 10;
                if (!e.optString("group").startsWith("ncaa"))
                    score += 5; // non-college teams rank a little higher
                JSONObject m;
                try
                {
                    m = new JSONObject(e.toString());
                }
                catch (JSONException x)
                {
                    m = new JSONObject();
                }
                Qr.put(m, "score", score);
                matches.add(m);
            }
        }
        // Sorts by falling score; the scores are small, so the subtraction cannot overflow.
        matches.sort((x, y) -> ((JSONObject) y).optInt("score") - ((JSONObject) x).optInt("score"));
        // At most 30 matches are kept, and the score is removed before marked() copies them.
        List top = matches.subList(0, Math.min(30, matches.size()));
        for (JSONObject m : (List<JSONObject>) top)
            m.remove("score");
        return marked(top);
    }
}
