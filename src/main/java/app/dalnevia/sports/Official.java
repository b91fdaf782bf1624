/*
 * Helpers for matching official listings to games: a per-request time budget, team matching in
 * either home/away order, and strict date parsing.
 */
package app.dalnevia.sports;

import android.os.SystemClock;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/** Shared checks for matching official listings to scheduled games. */
public abstract class Official {
    /**
     * Captures the URI line that follows each #EXT-X-STREAM-INF tag of an HLS master playlist.
     */
    public static final Pattern VARIANT = Pattern.compile("(?m)^#EXT-X-STREAM-INF:[^\\r\\n]*\\r?\\n([^#\\r\\n]+)");

    public static int left(long deadline) throws IOException {
        // Long.MAX_VALUE means no deadline. Otherwise the remaining time is capped at 12000 ms, so
        // 5000 left gives 5000 and 30000 left gives 12000.
        if (deadline == Long.MAX_VALUE) return 12_000;
        long left = deadline - SystemClock.elapsedRealtime();
        if (left <= 0) throw new IOException("Official listing deadline expired");
        return (int) Math.min(left, 12_000);
    }

    public static boolean bothTeams(Candidate.Feed feed, Schedule.Game game) {
        return team(feed.teamA, game.away) && team(feed.teamB, game.home)
                || team(feed.teamA, game.home) && team(feed.teamB, game.away);
    }

    public static boolean team(String text, Schedule.Team team) {
        String key = Text.key(text);
        // Keys under three characters never match.
        if (key.length() < 3) return false;
        for (String value : new String[] {team.name, team.location, team.shortName, team.abbr})
            if (value != null && key.equals(Text.key(value))) return true;
        return false;
    }

    public static long time(String value, String format, String zone) {
        SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
        if (zone != null) parser.setTimeZone(TimeZone.getTimeZone(zone));
        parser.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = parser.parse(value, position);
        // Returns 0 unless the whole string was consumed, so trailing text the format does not
        // cover fails. A null zone keeps the default time zone.
        return date != null && position.getIndex() == value.length() ? date.getTime() : 0;
    }

    public static final class Audits {
        public static final class Audit {
            public final long at;
            public final Candidate.Feed feed;

            public Audit(long at, Candidate.Feed feed) {
                this.at = at;
                this.feed = feed;
            }
        }
    }
}
