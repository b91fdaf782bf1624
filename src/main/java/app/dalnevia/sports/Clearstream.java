/*
 * Scrapes an event directory page into feed records. fetch tries each mirror host against one
 * shared deadline and passes the first page that looks like a directory to parse. parse walks the
 * anchor cards, and event maps each card's path to a league category and drops repeated routes.
 * card then pulls teams and a start time from the card markup and keeps only events inside a
 * window around now. Start times are read as Eastern-time text by one strict date parser, built
 * per parse call and shared by every card in that call.
 */
package app.dalnevia.sports;

import android.os.SystemClock;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Clearstream {
    /**
     * Base URLs without a trailing slash; fetch appends "/" to each base it receives from
     * Control.mirrors.
     */
    public static final String[] MIRRORS =
            {
                    "https://streameasttv.lat", "https://streameasttvs.bar",
                    "https://streameastv2.buzz", "https://mystreameast.fun"
            };
    /**
     * Matches anchors whose attributes include exactly class="card", capturing href as group 1 and
     * the inner markup as group 2. The lazy body stops at the first closing anchor tag, and DOTALL
     * lets it span lines.
     */
    public static final Pattern CARD =
            Pattern.compile(
                    "<a\\b(?=[^>]*class=\"card\")[^>]*href=\"([^\"]+)\"[^>]*>(.*?)</a>",
                    Pattern.DOTALL);
    public static final Pattern CARD_TITLE = Pattern.compile("<h3\\b[^>]*>(.*?)</h3>", Pattern.DOTALL);
    public static final Pattern CARD_META = Pattern.compile("class=\"meta\"[^>]*>(.*?)</div>", Pattern.DOTALL);
    /**
     * Used to blank out logo placeholder divs inside a card heading so their text does not join
     * the title.
     */
    public static final Pattern CARD_LOGO = Pattern.compile("<div\\b[^>]*class=\"placeholder-logo\"[^>]*>.*?</div>", Pattern.DOTALL);
    /**
     * Captures a long-month date with two-digit day and a 12-hour clock as two groups, allowing
     * any run of non-word characters between them. Joined with one space, they fit the parser
     * pattern.
     */
    public static final Pattern CARD_WHEN = Pattern.compile("([A-Z][a-z]+ \\d{2}, \\d{4})\\W+(\\d{2}:\\d{2} [AP]M)");
    public static final Pattern TAG = Pattern.compile("<[^>]*>");
    /**
     * Matches an iframe that carries an allowfullscreen attribute and captures its quoted https
     * src. The lookahead lets that attribute appear anywhere in the tag.
     */
    public static final Pattern FRAME =
            Pattern.compile(
                    "<iframe\\b(?=[^>]*\\ballowfullscreen)"
                            + "[^>]*\\bsrc\\s*=\\s*[\"'](https://[^\"'<>\\s]+)[\"']",
                    Pattern.CASE_INSENSITIVE);
    public static final Pattern WATCH =
            Pattern.compile(
                    "<a\\b(?=[^>]*class=\"stream-link-card\")[^>]*href=\"([^\"]+)\"[^>]*>",
                    Pattern.DOTALL);

    /**
     * A route must be a relative path of exactly four segments ending in digits. Group 1 is the
     * league segment and group 2 the slug used by the category rules.
     */
    public static final Pattern EVENT =
            Pattern.compile("^/watch-live/([^/]+)/([^/]+)/[^/]+/[0-9]+$");
    /**
     * Anchored at both ends, so only a complete player URL with an es-prefixed numeric channel
     * matches.
     */
    public static final Pattern PLAYER =
            Pattern.compile("^https://[ar]\\.clearstreamdv\\.com/live/player\\.php\\?ch=es[0-9]+$");
    /** One strict instance of a text class, with one capture. */
    public static Pattern field(String className) {
        // The class attribute must equal the name exactly, so elements with extra classes do not
        // match. The name is inserted into the regex unescaped, and the capture is the text after
        // leading whitespace up to the next tag.
        return Pattern.compile(
                "class=\"" + className + "\"[^>]*>\\s*([^<]+)<");
    }
    public static final Pattern TEAMS = field("teams-name");
    public static final Pattern DATE = field("date");
    public static final Pattern TIME = field("time");
    public static final Pattern HEADING = Pattern.compile("<title>([^<]+)</title>");
    /**
     * Reads the value that follows a bold "Date:" or "Time:" label, up to the next tag.
     */
    public static final Pattern PAGE_DATE =
            Pattern.compile("<strong[^>]*>Date:</strong>\\s*([^<]+)<");
    public static final Pattern PAGE_TIME =
            Pattern.compile("<strong[^>]*>Time:</strong>\\s*([^<]+)<");

    public static ArrayList<Candidate.Feed> fetch() throws Exception {
        // One deadline covers all mirrors, so a slow first mirror leaves less time for the rest.
        var deadline = SystemClock.elapsedRealtime() + 15_000;
        Exception last = null;
        for (var base : Control.mirrors("clearstream", MIRRORS)) {
            HttpPage index;
            try {
                index = Http.page(base + "/", null, Official.left(deadline));
            } catch (Exception failure) {
                // A request failure is remembered and the next mirror is tried.
                last = failure;
                continue;
            }
            try {
                var html = index.body;
                // Any of three markers counts as a directory, including a no-events page. Such a
                // page parses to an empty list and is returned without trying other mirrors.
                var day = html.contains("teams-name")
                        || html.contains("No events")
                        || html.contains("href=\"/watch-live/");
                if (!day) {
                    throw new IOException("Event directory unavailable");
                }
                // Card links are resolved against index.url, the fetched page's own URL field, not
                // the base string.
                return parse(html, index.url, System.currentTimeMillis());
            } catch (Exception failure) {
                last = failure;
            }
        }
        // If no mirror was tried at all, last is null and a generic IOException is thrown instead.
        throw (last != null) ? last : new IOException("No event directory");
    }

    /** Maps one card's event path to a category and adds its feed when it qualifies. */
    private static void event(ArrayList<Candidate.Feed> output, HashSet<String> routes,
                              SimpleDateFormat parser, Matcher card, String page, long now) {
        var sport = EVENT.matcher(card.group(1));
        // The href is recorded only after it matches, so several cards pointing at the same route
        // yield one feed.
        if (!sport.matches() || !routes.add(card.group(1))) {
            return;
        }
        var league = sport.group(1);
        // Women's events are dropped, whether marked in the slug or in the league segment.
        var women = sport.group(2).contains("basketball-women");
        if (!women && !league.equals("ncaaw")) {
            var mens = sport.group(2).contains("basketball-mens");
            // Men's college basketball is recognised from either the slug or the league segment
            // and takes precedence over the league switch.
            if (mens || league.equals("ncaab")) {
                league = "basketball ncaab men";
            } else {
                switch (league) {
                    case "nba", "nfl" -> {}
                    // The fighting bucket is split by slug, checked in the order shown, and falls
                    // back to "mma"; a slug containing "boxing" becomes "boxing".
                    case "fighting" -> {
                        var slug = sport.group(2);
                        league =
                                slug.contains("ufc") ? "ufc"
                                        : slug.contains("boxing") ? "boxing"
                                        : slug.contains("wwe") ? "wwe"
                                        : "mma";
                    }
                    case "cfb" -> league = "american football college";
                    case "mlb" -> league = "mlb";
                    case "nhl" -> league = "nhl";
                    case "boxing", "mma", "ufc", "wwe" -> {}
                    // The slug is kept in the category, so "/watch-live/soccer/some-cup/match/42"
                    // becomes "soccer some-cup".
                    case "soccer" -> league = "soccer " + sport.group(2);
                    // A league segment not listed drops the card.
                    default -> {
                        return;
                    }
                }
            }
        } else {
            return;
        }
        var feed = card(card, parser, league, page, now);
        if (feed != null) {
            output.add(feed);
        }
    }

    /** Parses one card's teams and start time into a feed, if it starts within the accepted window. */
    static Candidate.Feed card(Matcher block, SimpleDateFormat parser, String league, String page, long now) {
        // Group 2 of the CARD match is the card's inner markup, and each field comes from the
        // first matching element in it.
        var card = block.group(2);
        var title = text(card, TEAMS);
        var day = text(card, DATE);
        var clock = text(card, TIME);
        // Without a teams element, the h3 heading supplies the title after logo divs and other
        // tags are replaced by spaces.
        if (title.isEmpty()) {
            var header = CARD_TITLE.matcher(card);
            if (header.find()) {
                title = Text.clean(TAG.matcher(CARD_LOGO.matcher(
                        header.group(1)).replaceAll(" ")).replaceAll(" "));
            }
        }
        // If either the date or the time is missing, both are taken together from the meta block,
        // replacing whichever one had been found.
        if (day.isEmpty() || clock.isEmpty()) {
            var stamps = CARD_META.matcher(card);
            var when = stamps.find()
                    ? CARD_WHEN.matcher(Text.clean(TAG.matcher(
                            stamps.group(1)).replaceAll(" ")))
                    : null;
            if (when != null && when.find()) {
                day = when.group(1);
                clock = when.group(2);
            }
        }
        // The title must split on "vs" or "vs." surrounded by whitespace, in any case. "A vs. B"
        // gives "A" and "B", and "A vs B vs C" gives "A" and "B vs C". "A - B" gives one part, so
        // the card is dropped.
        var pair = title.split("(?i)\\s+vs\\.?\\s+", 2);
        // start() returns 0 on any parse failure, and the check below rejects that value.
        var start = start(parser, day, clock);
        // Accept events from six hours ago up to one day ahead.
        if (pair.length != 2 || start == 0 || start < now - 21_600_000L || start > now + 86_400_000L) {
            return null;
        }
        var feed = new Candidate.Feed("clearstream");
        feed.title = title;
        feed.teamA = pair[0];
        feed.teamB = pair[1];
        feed.category = league;
        feed.start = start;
        // A feed counts as live once its start time has passed.
        feed.live = start <= now;
        // Code 17 is the one that name() labels CLEARSTREAM_EVENT. The card link is resolved
        // against the directory page URL.
        var candidate = new Candidate(17, "clearstream",
                Http.resolve(page, block.group(1)));
        // These two fields carry the normalised title key and the start time as decimal epoch
        // milliseconds, not team names.
        candidate.officialTeamA = Text.key(title);
        candidate.officialTeamB = Long.toString(start);
        feed.streams.add(candidate);
        return feed;
    }

    public static ArrayList<Candidate.Feed> parse(String html, String page, long now) {
        var output = new ArrayList<Candidate.Feed>();
        var routes = new HashSet<String>();
        // Card times are read with US-English month names in the Eastern time zone. A new
        // formatter per call avoids sharing a SimpleDateFormat across threads.
        var parser = new SimpleDateFormat("MMMM dd, yyyy hh:mm a", Locale.US);
        parser.setTimeZone(java.util.TimeZone.getTimeZone("America/New_York"));
        parser.setLenient(false);
        var links = CARD.matcher(html);
        // Scanning stops once 250 feeds are collected. Cards that event rejects do not count
        // toward that limit.
        while (links.find() && output.size() < 250) {
            event(output, routes, parser, links, page, now);
        }
        return output;
    }

    /** Rejects impossible calendar fields (February 31, hour 99) and an
     * unconsumed trailing token, rather than silently normalizing them
     * into a plausible-looking start time. */
    public static long start(SimpleDateFormat parser, String day, String clock) {
        // Day and clock are joined with one space, so an empty part leaves a stray space and the
        // parse fails.
        var raw = day + " " + clock;
        var at = new ParsePosition(0);
        var when = parser.parse(raw, at);
        // parse with a ParsePosition returns null instead of throwing, and 0 is the failure value
        // that card() rejects.
        return (when != null && at.getIndex() == raw.length()) ? when.getTime() : 0;
    }

    public static String text(String html, Pattern pattern) {
        var found = pattern.matcher(html);
        // Only the first match is used. No match yields an empty string, which card() treats as a
        // missing field.
        return found.find() ? Text.clean(found.group(1)) : "";
    }

}
