/*
 * Scrapes the events page into Schedule.Game entries, caches the whole list and serves per-day
 * copies from it. games() refreshes at most every 15 minutes with one-minute retry spacing and
 * bumps Schedule.revision on success. It serves nothing once the last success is over six hours
 * old. cached, readAt and triedAt are shared between threads under the class lock.
 */
package app.dalnevia.sports;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** ONE Championship events read from the official events page, cached and filtered by local day. */
public abstract class MmaSchedule {
    /**
     * A card is one list item whose class contains menu-item-card; the other patterns run only
     * inside one card's inner HTML.
     */
    public static final Pattern CARD = Pattern.compile("<li\\b[^>]*class=\"[^\"]*menu-item-card[^\"]*\"[^>]*>(.*?)</li>", Pattern.DOTALL);
    public static final Pattern LINK = Pattern.compile("href=\"(https://www\\.onefc\\.com/events/([a-z0-9-]+)/)\"");
    public static final Pattern TIME = Pattern.compile("data-timestamp=\"(\\d{10})\"");
    public static final Pattern TITLE = Pattern.compile("<span\\b[^>]*class=\"title\"[^>]*>(.*?)</span>", Pattern.DOTALL);
    public static final Pattern LOCATION = Pattern.compile("<div\\b[^>]*class=\"location\"[^>]*>(.*?)</div>", Pattern.DOTALL);
    private static final long SUCCESS_MAX = 6 * 60 * 60_000L;
    private static final long SUCCESS_FIRST = 15 * 60_000L;
    private static final long RETRY = 60_000L;
    public static ArrayList<Schedule.Game> cached = new ArrayList<>();
    public static long readAt, triedAt;

    public static ArrayList<Schedule.Game> games(String day) {
        boolean fetch;
        synchronized (MmaSchedule.class) {
            // triedAt is stamped under the lock before the network call, so a concurrent caller
            // sees due() false and skips fetching.
            fetch = due();
            if (fetch) triedAt = SystemClock.elapsedRealtime();
        }
        if (fetch) try {
            ArrayList<Schedule.Game> found = parse(Http.page("https://www.onefc.com/events/", null, 8000).body);
            // An empty parse counts as a failure, so the previous cache and readAt survive a page
            // whose markup no longer matches.
            if (found.isEmpty()) throw new IOException("Official ONE calendar format unavailable");
            synchronized (MmaSchedule.class) {
                cached = found;
                readAt = SystemClock.elapsedRealtime();
            }
            Schedule.revision.incrementAndGet();
        } catch (Exception exception) {
            Log.w("DalneviaSchedule", "ONE calendar: " + exception.getClass().getSimpleName());
        }
        ArrayList<Schedule.Game> source;
        long fetched, now = SystemClock.elapsedRealtime(), clock = System.currentTimeMillis();
        synchronized (MmaSchedule.class) {
            source = cached;
            fetched = readAt;
        }
        ArrayList<Schedule.Game> mine = new ArrayList<>();
        // A stale or never-filled cache yields an empty list rather than old events.
        if (fetched != 0 && now - fetched <= SUCCESS_MAX)
            for (Schedule.Game source2 : source) {
                if (day.equals(Schedule.localDayOf(source2.start))) {
                    Schedule.Game copy = new Schedule.Game();
                    copy.id = source2.id;
                    copy.group = source2.group;
                    copy.league = source2.league;
                    copy.title = source2.title;
                    copy.shortTitle = source2.shortTitle;
                    copy.start = source2.start;
                    copy.detail = source2.detail;
                    copy.venue = source2.venue;
                    // Copies get a five-hour end and a wall-clock state: start 20:00 with now
                    // 22:00 gives in, and after 01:00 the next day gives post. The cached entries
                    // stay pre.
                    copy.end = copy.start + 5 * 60 * 60_000L;
                    copy.state = clock < copy.start ? "pre" : clock < copy.end ? "in" : "post";
                    mine.add(copy);
                }
            }
        return mine;
    }

    public static synchronized boolean due() {
        long now = SystemClock.elapsedRealtime();
        // Due when there is no success or the last one is over 15 minutes old, and no attempt in
        // the last minute: a success and attempt at 0 give false at 10 minutes and true at 16.
        return (readAt == 0 || now - readAt > SUCCESS_FIRST) && (triedAt == 0 || now - triedAt > RETRY);
    }

    public static ArrayList<Schedule.Game> parse(String html) {
        LinkedHashMap<String, Schedule.Game> mine = new LinkedHashMap<>();
        // Stops after 64 distinct ids. A repeated slug replaces the earlier game but keeps its
        // first position.
        for (Matcher items = CARD.matcher(html); items.find() && mine.size() < 64; ) {
            String item = items.group(1);
            Matcher link = LINK.matcher(item), time = TIME.matcher(item), title = TITLE.matcher(item), location = LOCATION.matcher(item);
            // Cards missing a link, a timestamp or a title are skipped; the venue is optional.
            if (!link.find() || !time.find() || !title.find()) continue;
            Schedule.Game game = new Schedule.Game();
            game.id = "ev:one:" + link.group(2);
            game.group = "mma";
            game.league = "ONE Championship";
            game.title = game.shortTitle = Text.unescape(title.group(1).replaceAll("<[^>]*>", "")).trim();
            // The 10-digit timestamp is in seconds and is scaled to milliseconds.
            game.start = Long.parseLong(time.group(1)) * 1000;
            game.state = "pre";
            game.detail = "Scheduled";
            if (location.find()) game.venue = Text.unescape(location.group(1).replaceAll("<[^>]*>", "")).trim();
            if (!game.title.isEmpty()) mine.put(game.id, game);
        }
        return new ArrayList<>(mine.values());
    }
}
