package app.dalnevia.sports;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** The sports and leagues the app knows: ESPN scoreboard groups and the event groups read from listings. */
public abstract class Sports {

    /** One league or event family. */
    public static final class Group {
        public String id, name, sport, path, league;
        public int rank;
        /** team sport: games have a home and an away side */
        public boolean teams;

        public Group(String id, String name, String sport, String path, String league, int rank, boolean teams) {
            this.id = id;
            this.name = name;
            this.sport = sport;
            this.path = path;
            this.league = league;
            this.rank = rank;
            this.teams = teams;
        }

        /** Games come from an ESPN scoreboard. */
        public boolean scheduled() {
            return path != null;
        }
    }

    /** In the order the app shows them. */
    public static final List<Group> ALL = Collections.unmodifiableList(Arrays.asList(
            new Group("nfl", "NFL", "football", "football/nfl", "NFL", 1, true),
            new Group("ncaaf", "College Football", "football", "football/college-football", "NCAAF", 2, true),
            new Group("nba", "NBA", "basketball", "basketball/nba", "NBA", 3, true),
            new Group("wnba", "WNBA", "basketball", "basketball/wnba", "WNBA", 4, true),
            new Group("ncaab", "College Basketball", "basketball", "basketball/mens-college-basketball", "NCAAB", 5, true),
            new Group("mlb", "MLB", "baseball", "baseball/mlb", "MLB", 6, true),
            new Group("nhl", "NHL", "hockey", "hockey/nhl", "NHL", 7, true),
            new Group("epl", "Premier League", "soccer", "soccer/eng.1", "Premier League", 8, true),
            new Group("ucl", "Champions League", "soccer", "soccer/uefa.champions", "Champions League", 9, true),
            new Group("mls", "MLS", "soccer", "soccer/usa.1", "MLS", 10, true),
            new Group("nwsl", "NWSL", "soccer", "soccer/usa.nwsl", "NWSL", 11, true),
            new Group("golf", "Golf", "golf", "golf/pga", "PGA Tour", 12, false),
            new Group("tennis", "Tennis", "tennis", null, "Tennis", 13, false),
            new Group("boxing", "Boxing", "boxing", null, "Boxing", 14, false),
            new Group("mma", "MMA", "mma", null, "MMA", 15, false),
            new Group("wwe", "WWE", "wrestling", null, "WWE", 16, false),
            new Group("aew", "AEW", "wrestling", null, "AEW", 17, false),
            new Group("nascar", "NASCAR", "racing", null, "NASCAR", 18, false),
            new Group("indycar", "IndyCar", "racing", null, "IndyCar", 19, false)));

    /** The four tennis majors, in a listing's lower-cased category and title. */
    public static final Pattern MAJOR_TENNIS = Pattern.compile(
            "australian open|roland[- ]garros|french open|wimbledon|u\\.?s\\.? open");

    public static final Pattern FOOTBALL = Pattern.compile("american football|\\bnfl\\b|\\bncaaf\\b|\\bcfb\\b|college football|\\bcfl\\b|\\bufl\\b");
    public static final Pattern BASKETBALL = Pattern.compile("basketball|\\bnba\\b|\\bwnba\\b|\\bncaab\\b|\\bncaam\\b");
    public static final Pattern BASEBALL = Pattern.compile("baseball|\\bmlb\\b");
    public static final Pattern HOCKEY = Pattern.compile("hockey|\\bnhl\\b");
    public static final Pattern SOCCER = Pattern.compile("soccer|football|futbol|premier league|champions league|\\bepl\\b|\\bucl\\b|\\bmls\\b|\\bnwsl\\b|la ?liga|serie a|bundesliga|ligue 1|\\buefa\\b|\\bfifa\\b");

    public static final Pattern WWE = Pattern.compile("\\bwwe\\b|\\braw\\b|smackdown|\\bnxt\\b|wrestlemania|royal rumble|summerslam|survivor series");
    public static final Pattern AEW = Pattern.compile("\\baew\\b|dynamite|\\bcollision\\b|rampage|all in\\b|double or nothing");
    public static final Pattern BOXING = Pattern.compile("boxing");
    public static final Pattern MMA = Pattern.compile("\\bmma\\b|\\bufc\\b|\\bpfl\\b|bellator|one championship|\\bbkfc\\b|fight night|\\bfighting\\b");
    public static final Pattern GOLF = Pattern.compile("golf|\\bpga\\b|\\blpga\\b|\\bliv\\b|the masters|ryder cup");
    public static final Pattern TENNIS = Pattern.compile("tennis|\\batp\\b|\\bwta\\b|wimbledon|roland[- ]garros");
    public static final Pattern NASCAR = Pattern.compile("nascar");
    public static final Pattern INDYCAR = Pattern.compile("indycar|indy ?500");

    public static Group get(String id) {
        if (id == null) return null;
        for (Group group : ALL) if (group.id.equals(id)) return group;
        return null;
    }

    /** Soccer leagues share ESPN's club ids, so a followed club is the same club in every one of them. */
    public static boolean sameClubs(String a, String b) {
        Group left = get(a), right = get(b);
        return left != null && right != null && "soccer".equals(left.sport) && "soccer".equals(right.sport);
    }

    /** The team sport a listing category names, or null. */
    public static String teamSport(String category) {
        if (category == null) return null;
        String text = category.toLowerCase(Locale.US);
        // American football is told apart first; plain "football" is soccer.
        if (FOOTBALL.matcher(text).find()) return "football";
        if (BASKETBALL.matcher(text).find()) return "basketball";
        if (BASEBALL.matcher(text).find()) return "baseball";
        if (HOCKEY.matcher(text).find()) return "hockey";
        if (SOCCER.matcher(text).find()) return "soccer";
        return null;
    }

    /**
     * The event group a listing row belongs to, or null for team sports and unknown rows. A row
     * filed under UFC whose title doesn't say so is the pseudo-group "ufc": a bare match-up that
     * takes its card from a combat row with the same sides.
     */
    public static String eventGroup(String category, String title) {
        String cat = category == null ? "" : category.toLowerCase(Locale.US);
        String name = title == null ? "" : title.toLowerCase(Locale.US);
        if (teamSport(cat) != null) return null;
        String text = cat + " " + name;
        if (BOXING.matcher(text).find()) return "boxing";
        if (MMA.matcher(text).find())
            return MMA.matcher(name).find() || !cat.contains("ufc") ? "mma" : "ufc";
        if (WWE.matcher(text).find()) return "wwe";
        if (AEW.matcher(text).find()) return "aew";
        if (GOLF.matcher(text).find()) return "golf";
        if (TENNIS.matcher(text).find()) return "tennis";
        if (NASCAR.matcher(text).find()) return "nascar";
        if (INDYCAR.matcher(text).find()) return "indycar";
        return null;
    }
}
