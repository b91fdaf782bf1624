package app.dalnevia.sports;

import java.util.ArrayList;
import java.util.List;

/** Which listed streams may be offered for a game. */
public abstract class Broadcasts {

    /** A fresh list of the streams that fit the game, in their order. */
    public static ArrayList<Candidate> forGame(Schedule.Game g, List<Candidate> streams) {
        ArrayList<Candidate> out = new ArrayList<>();
        for (Candidate candidate : streams) if (compatible(g, candidate)) out.add(candidate);
        return out;
    }

    /**
     * An official stream names its group and its two sides ("ncaab|away" + "home"; "mma|channel|card"):
     * it fits only a game of that group, and for a team game only the one between those teams.
     * Every other stream fits.
     */
    public static boolean compatible(Schedule.Game g, Candidate c) {
        String a = c.officialTeamA;
        int bar = a == null ? -1 : a.indexOf('|');
        if (bar <= 0) return true;
        String group = a.substring(0, bar).trim().split(" ", 2)[0];
        Sports.Group named = Sports.get(group);
        if (named == null) return true;
        if (!named.id.equals(g.group)) return false;
        if (!named.teams) return true;
        if (g.home == null || g.away == null || c.officialTeamB == null) return false;
        String first = a.substring(bar + 1);
        String second = c.officialTeamB;
        boolean college = named.id.startsWith("ncaa");
        return side(first, g.away, college) && side(second, g.home, college)
                || side(first, g.home, college) && side(second, g.away, college);
    }

    public static boolean side(String text, Schedule.Team team, boolean college) {
        return Official.team(text, team) || Matcher.team(text, team, college) > 0.65;
    }

    /**
     * A network names this game's channel only when no other unfinished game of the slate around
     * the same time (four hours either side) lists it too. No network never does.
     */
    public static boolean unambiguous(Schedule.Game g, String network, List<Schedule.Game> slate) {
        if (network == null) return false;
        for (Schedule.Game other : slate) {
            if (other == g || other.id == null || other.id.equals(g.id) || other.over()
                    || Math.abs(other.start - g.start) >= 4 * 3_600_000L) continue;
            for (String label : other.networks) if (network.equals(Text.network(label))) return false;
            for (String label : other.local) if (network.equals(Text.network(label))) return false;
        }
        return true;
    }
}
