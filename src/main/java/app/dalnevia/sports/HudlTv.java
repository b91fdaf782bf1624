package app.dalnevia.sports;

import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Official college broadcasts listed by Hudl TV portals and played from Hudl's vCloud embed. A
 * listed broadcast becomes a feed only when its player says it is free and live
 * ({@link HudlPlayer#read}); Resolver checks the listing and the player again before playing.
 * The portal comes from the control file's hudltv source: its {@code referer} is the portal's page
 * and its {@code url} answers a JSON list of broadcasts ({@code [{id, home, away, start, end, group}]}
 * or {@code {broadcasts: [...]}}); a broadcast naming no group is college basketball.
 */
public abstract class HudlTv {
    /** A broadcast's player address: group 1 is its vCloud id. */
    public static final Pattern EMBED_ID = Pattern.compile("^https://vcloud\\.hudl\\.com/broadcast/embed/([0-9]{1,12})\\?autoplay=1$");
    public static final Pattern ID = Pattern.compile("[0-9]{1,12}");
    public static final Pattern GROUP = Pattern.compile("ncaa[a-z]*");
    /** Player verdicts per portal and id, kept five minutes as NECFrontRow keeps its own. */
    public static final SyncCore.House audits = new SyncCore.House(300_000);
    public static final Portal[] PORTALS = portals();

    public static final class Portal {
        /** The portal's page: sent as Referer and kept as its streams' referer. */
        public final String site;
        /** Where its broadcast list is read. */
        public final String list;

        public Portal(String site, String list) {
            this.site = site;
            this.list = list;
        }
    }

    /** The portal the control file names, or none. */
    public static Portal[] portals() {
        String site = Control.referer("hudltv", null), list = Control.url("hudltv", null);
        return site == null || list == null ? new Portal[0] : new Portal[]{new Portal(site, list)};
    }

    /** Feeds of the portals' broadcasts that are free and live now. */
    public static ArrayList<Candidate.Feed> fetch() throws IOException, JSONException {
        // One 18-second deadline covers every read, as for NEC Front Row.
        long deadline = SystemClock.elapsedRealtime() + 18000L;
        long now = System.currentTimeMillis();
        ArrayList<Candidate.Feed> out = new ArrayList<>();
        int lookups = 0;
        for (Portal portal : PORTALS) {
            for (JSONObject item : broadcasts(portal, deadline)) {
                Candidate.Feed feed = feed(portal, item, now);
                if (feed == null) continue;
                String point = portal.site + "|" + item.optString("id");
                Candidate.Feed passed = audits.passed(now, point);
                if (passed != null) {
                    out.add(passed);
                } else if (!audits.refused(now, point) && lookups < 8) {
                    lookups++;
                    try {
                        boolean free = HudlPlayer.read(deadline, now, item.optString("id"), portal.site) != null;
                        audits.note(point, free ? feed : null, now);
                        if (free) out.add(feed);
                    } catch (IOException e) {
                        if (Thread.currentThread().isInterrupted()) throw e;
                    }
                }
            }
        }
        return out;
    }

    /** The portal's listed broadcasts that carry a vCloud id. */
    public static Iterable<JSONObject> broadcasts(Portal portal, long deadline) throws IOException, JSONException {
        HttpPage page = Http.page(portal.list, Resolver.headers(portal.site, null), Official.left(deadline));
        Object root = new JSONTokener(page.body).nextValue();
        JSONArray list = root instanceof JSONArray ? (JSONArray) root
                : root instanceof JSONObject ? ((JSONObject) root).optJSONArray("broadcasts") : null;
        if (list == null) throw new JSONException("No Hudl TV broadcast list");
        ArrayList<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && ID.matcher(item.optString("id")).matches()) out.add(item);
        }
        return out;
    }

    /**
     * The feed of one listed broadcast, or null when it names no two teams or is not on at
     * checkedAt (from 30 minutes before its start to its end; 4 hours when the end is not given).
     */
    public static Candidate.Feed feed(Portal portal, JSONObject item, long checkedAt) {
        String id = item.optString("id");
        String home = Text.clean(item.optString("home")), away = Text.clean(item.optString("away"));
        long start = Official.time(item.optString("start"), "yyyy-MM-dd'T'HH:mm:ssXXX", null);
        long end = item.has("end") ? Official.time(item.optString("end"), "yyyy-MM-dd'T'HH:mm:ssXXX", null)
                : start + 14400000L;
        String group = item.optString("group", "ncaab").toLowerCase(Locale.ROOT);
        if (!ID.matcher(id).matches() || home.isEmpty() || away.isEmpty() || start <= 0 || end <= start
                || !GROUP.matcher(group).matches() || checkedAt < start - 1800000L || checkedAt >= end) return null;
        Candidate.Feed feed = new Candidate.Feed("hudltv");
        feed.title = away + " at " + home;
        feed.category = group;
        feed.teamA = away;
        feed.teamB = home;
        feed.start = start;
        feed.end = end;
        feed.live = checkedAt >= start;
        Candidate candidate = new Candidate(7, "hudltv", HudlPlayer.embed(id));
        candidate.label = Text.clean("Official Hudl TV broadcast");
        candidate.referer = portal.site;
        // Identity keys that Resolver checks against the listing before playing.
        candidate.officialTeamA = group + "|" + Text.key(away);
        candidate.officialTeamB = home;
        feed.streams.add(candidate);
        return feed;
    }
}
