/*
 * Turns an event record into a one-stream basketball feed, but only when the event is active, its
 * sport is MBB and its event_code holds a Hudl embed URL. school() resolves both sides through the
 * clock array, and sameSchools() checks them against the title in teams.target. Only then is the
 * Candidate built from the embed id.
 */
package app.dalnevia.sports;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds official NEC Front Row men's basketball feeds from the Hudl embed named in an active event's code. */
public abstract class NECFrontRow {
    /**
     * The id is 1 to 12 digits and must be followed by ?, a quote, whitespace or the end, so a
     * longer digit run does not match.
     */
    public static final Pattern EMBED = Pattern.compile("https://vcloud\\.hudl\\.com/broadcast/embed/([0-9]{1,12})(?:[?\"'\\s]|$)");
    public static final SyncCore.House audits = new SyncCore.House(300_000);
    public static volatile JSONArray schools;

    public static Candidate.Feed feed(JSONObject event, JSONArray clock, SyncCore.House teams) {
        String id = id(event.optString("event_code"));
        boolean live = event.optBoolean("active") && "MBB".equals(event.optString("sport"));
        if (!live || id == null) return null;
        String home = school("home", clock, event), away = school("away", clock, event);
        // An unresolved school, or a title naming other schools, drops the event.
        if (home.isEmpty() || away.isEmpty() || !sameSchools((String) teams.target, away, home)) return null;
        Candidate.Feed feed = new Candidate.Feed("necfrontrow");
        feed.title = away + " vs " + home;
        feed.teamA = away;
        feed.teamB = home;
        feed.category = "basketball";
        feed.start = teams.revision;
        feed.live = true;
        Candidate candidate = new Candidate(7, "necfrontrow", HudlPlayer.embed(id));
        candidate.label = Text.clean("Official NEC live broadcast");
        candidate.referer = "https://necfrontrow.com/";
        candidate.officialTeamA = "ncaab|" + Text.key(away);
        candidate.officialTeamB = Text.key(home);
        feed.streams.add(candidate);
        return feed;
    }

    public static String id(String code) {
        Matcher matcher = EMBED.matcher(code == null ? "" : code);
        return matcher.find() ? matcher.group(1) : null;
    }

    public static boolean sameSchools(String title, String away, String home) {
        String text = Text.key(title), left = Text.key(away), right = Text.key(home);
        // Accepts away at home and either order with vs; home at away is rejected.
        return text.equals(left + " at " + right) || text.equals(left + " vs " + right)
                || text.equals(right + " vs " + left);
    }

    public static String school(String role, JSONArray clock, JSONObject event) {
        String id = event.optString(role);
        // With no id for the role, the name comes from the role plus "2" field, such as home2. An
        // id matching no clock title yields an empty name, which makes feed() return null.
        if (id.isEmpty()) return event.optString(role + "2").trim();
        for (int index = 0; index < clock.length(); index++) {
            JSONObject schedule = clock.optJSONObject(index);
            if (schedule != null && id.equals(schedule.optString("title")))
                return schedule.optString("school").trim();
        }
        return "";
    }
}
