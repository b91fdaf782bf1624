/*
 * Joins the scoreboard games of the shown sport groups with the stream listings read from many
 * sources, and shapes the result into the home answer, per-day schedules and per-game stream
 * lists. scoreboard() and feeds() start shared background reads, kept to one in flight per key by
 * the scoreboardReads and loading maps. day() waits on those reads under one deadline and calls
 * attach(), which fits feeds to scheduled games or gathers them into Listed events that become
 * generated "ev:" games. day() then updates the static registries known, nights, ended, listed and
 * onAir. asked() and homeChanged() mark the home dirty and start buildHome(), which reruns
 * makeHome() until nothing changed, publishes lastHome under the HOME lock, saves it to the cache
 * directory and runs the listeners when its hash moved.
 */
package app.dalnevia.sports;

import android.os.Debug;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import java.util.Objects;

/**
 * Builds the single place the UI reads: the games of the enabled sports, with the scoreboard
 * data joined to the playlist feeds, so a game opens with the English streams that are about it.
 */
public abstract class Catalog {
    /**
     * Wall-clock time of the last home answer that buildHome published.
     */
    public static long builtAt;
    /**
     * Wall-clock time coverage telemetry was last sent; makeHome sends it at most once per half
     * hour.
     */
    public static long coverageAt;
    /**
     * Recomputed by holdListings; while true, feeds() skips every source that already has a
     * listing, so only never-read sources are fetched.
     */
    public static volatile boolean held;
    /**
     * Elapsed-realtime of the last finished highlights read; refreshDue waits five minutes after
     * it before reading again.
     */
    public static long highlightsAt;
    /**
     * Set under HOME while a highlights read runs, so refreshDue starts only one at a time.
     */
    public static boolean highlightsReading;
    /**
     * Hash of the text of the last non-empty highlights array; answer() and saveHome compare it to
     * skip resending or rewriting highlights.
     */
    public static int highlightsRev;
    /**
     * Count of open holds from holdListings; kept at zero or above.
     */
    public static int holding;
    /**
     * Elapsed-realtime of the last asked() call; homeChanged only starts a rebuild within 45
     * seconds of it.
     */
    public static long homeAskedAt;
    /**
     * Schedule.revision as read when the current makeHome started.
     */
    public static volatile long homeBoards;
    /**
     * Today's entries from the last home build whose boards all arrived in time; scheduleNow
     * reuses them for two minutes.
     */
    public static volatile ArrayList<Entry> homeDay;
    public static volatile long homeDayAt;
    public static volatile String homeDayName;
    /**
     * Guarded by HOME; true while a buildHome loop runs, so at most one loop runs at a time.
     */
    public static boolean homeRunning;
    /**
     * The last published home answer; null until the first build and after sportsChanged.
     */
    public static volatile JSONObject lastHome;
    /**
     * Listing time of the last attach for today; day() compares it with each event's last listing
     * to find events the listings dropped.
     */
    public static volatile long listedAt;
    /**
     * Set once by modulesReady so listings are opened a single time.
     */
    public static boolean listingsAsked;
    /**
     * Until set, stillLoading reports true and refreshDue reads no listings.
     */
    public static volatile boolean listingsOpen;
    /**
     * savedAt, savedHash and savedRev record the last disk save so saveHome can skip unchanged or
     * too frequent writes.
     */
    public static long savedAt;
    public static int savedHash;
    public static int savedRev;
    /**
     * When teamDays was last reset; makeHome resets it after 15 minutes.
     */
    public static long teamDaysAt;
    /**
     * Set by makeHome when a followed team's next game can't be settled yet.
     */
    public static boolean teamsPending;
    /**
     * Hash of the last home answer the listeners were told about.
     */
    public static int toldHash;
    /**
     * Four threads for stream expansions started by streams().
     */
    public static final ThreadPoolExecutor net = pool(4, "dalnevia-net");
    /**
     * Reads of ordinary listing sources; background official sources use slowReads instead, one at
     * a time.
     */
    public static final ThreadPoolExecutor listingReads = pool(Qr.of(2, 4, 6), "dalnevia-listings");
    public static final ThreadPoolExecutor slowReads = pool(1, "dalnevia-listings-slow");
    /**
     * Runs home builds, listing opens, highlight reads and the day reads of sport() and day().
     */
    public static final ExecutorService work = Executors.newCachedThreadPool(App.quiet("dalnevia-work"));

    /** provider -> its last listing, or the failure that is cooling off. */
    public static final ConcurrentHashMap<String, Listing> listings = new ConcurrentHashMap<>();
    /** one in-flight read per provider. */
    public static final ConcurrentHashMap<String, Future<ArrayList<Candidate.Feed>>> loading = new ConcurrentHashMap<>();
    public static final AtomicInteger generation = new AtomicInteger();
    /**
     * Bumped after every listing read finishes; day() stamps entries with it and needsListingMatch
     * compares against it to decide whether a game must be matched again.
     */
    public static final AtomicLong listingRevision = new AtomicLong();
    /**
     * Runs scoreboard reads; scoreboardReads holds the one pending read per group@day key.
     */
    public static final ThreadPoolExecutor scoreboardNet = pool(Qr.of(3, 4, 6), "dalnevia-scores");
    public static final ConcurrentHashMap<String, Future<ArrayList<Schedule.Game>>> scoreboardReads =
            new ConcurrentHashMap<>();

    /** every game ever seen, for a deep link opened cold. */
    public static final ConcurrentHashMap<String, Entry> known = new ConcurrentHashMap<>();
    /**
     * Key group|eventKey|day -> generated game id, so the same event keeps one id across rebuilds;
     * day() drops keys whose day is more than a week old.
     */
    public static final ConcurrentHashMap<String, String> eventIds = new ConcurrentHashMap<>();
    /** group and event key -> {start, coverage end, listing run that last saw it}. */
    public static final ConcurrentHashMap<String, long[]> nights = new ConcurrentHashMap<>();
    /** game id -> expected end and the stream count at which it was found ended. */
    public static final ConcurrentHashMap<String, long[]> ended = new ConcurrentHashMap<>();
    /** game id -> the last listing run that contained the event. */
    public static final ConcurrentHashMap<String, Long> listed = new ConcurrentHashMap<>();
    /**
     * Generated game id -> the time its airing was last confirmed; Listed.game reports "in" only
     * while this is under 30 minutes old.
     */
    public static final ConcurrentHashMap<String, Long> onAir = new ConcurrentHashMap<>();

    /**
     * Weekly show names that runs() recognizes; a multi-word name must appear as all of its words.
     */
    public static final String[] WEEKLY = {"raw", "smackdown", "nxt", "dynamite", "collision", "rampage", "impact",
            "main event"};
    /** words that don't separate two shows of one company. */
    public static final HashSet<String> NOISE = new HashSet<>(Arrays.asList(
            "usa", "network", "netflix", "peacock", "cw", "tbs", "tnt", "max", "hd",
            "fhd", "tv", "episode", "ep", "full", "replay", "english", "en", "week", "on", "nights"));
    /** a part of a card rather than a name: prelims, undercard, main card. */
    public static final Pattern PART = Pattern.compile(
            "(?i)^(?:the\\s+)?(?:early\\s+)?(?:prelims?|preliminar(?:y|ies)(?:\\s+(?:card|bouts|fights))?|undercard|main\\s+card|free\\s+fights|countdown)$");
    /** generic show and sport words; they don't tell two events apart. */
    public static final HashSet<String> SAME_WORDS = new HashSet<>(Arrays.asList(
            "wwe", "aew", "tna", "ufc", "pfl", "mma", "bkfc", "wrestling", "boxing", "live", "night", "monday",
            "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday", "stream", "show", "free", "prelim",
            "prelims", "preliminary", "undercard", "fights"));
    /**
     * Separators that join several names on one side, such as "a & b" or "a and b"; sameSide
     * splits on it.
     */
    public static final Pattern PAIR = Pattern.compile("[/&+]|\\band\\b");
    /**
     * Cached expansions and the expansion reads in flight; streams() locks on this object while
     * reading or changing either.
     */
    public static final TvAppExpansions expanded = new TvAppExpansions(0);
    /**
     * Futures of group@date board reads made for followed teams' next games; teamDaysBefore keeps
     * the previous round so finished results can still be used while new reads run.
     */
    public static final LinkedHashMap<String, Future<ArrayList<Schedule.Game>>> teamDays = new LinkedHashMap<>();
    public static final HashMap<String, Future<ArrayList<Schedule.Game>>> teamDaysBefore = new HashMap<>();
    /**
     * Day, time zone and followed teams that teamDays was built for; a change resets it.
     */
    public static String teamDayScope = "";
    /**
     * Lock for the home fields: lastHome, homeDirty, homeRunning, homeAskedAt and the highlights
     * state.
     */
    public static final Object HOME = new Object();
    /**
     * Run on the build thread each time a published home answer's hash differs from the last one
     * told.
     */
    public static final CopyOnWriteArraySet<Runnable> homeListeners = new CopyOnWriteArraySet<>();
    /**
     * Bumped by sportsChanged; a build or save that began under an older epoch is discarded.
     */
    public static final AtomicLong homeEpoch = new AtomicLong();
    /**
     * Starts true so the first asked() builds a home.
     */
    public static boolean homeDirty = true;
    /**
     * Last non-empty highlights; a failed or empty read leaves it unchanged.
     */
    public static JSONArray lastHighlights = new JSONArray();
    /**
     * Keys homeHash skips at any depth, so a rebuild that only moves times, loading state, ready
     * states or highlights is not reported as news.
     */
    public static final HashSet<String> NOT_NEWS = new HashSet<>(Arrays.asList("asOf", "at", "loading", "ready",
            "highlights"));
    /**
     * Day offset -> the last schedule JSON remember() built for it.
     */
    public static final ConcurrentHashMap<Integer, JSONObject> schedules = new ConcurrentHashMap<>();

    /**
     * Appends the candidates of more whose id is not yet in list, keeping order; the first
     * candidate with an id wins, and duplicates inside more are also dropped.
     */
    public static void addAll(ArrayList<Candidate> list, List<Candidate> more) {
        HashSet<String> have = new HashSet<>();
        for (Candidate candidate : list) have.add(candidate.id());
        for (Candidate candidate : more) if (have.add(candidate.id())) list.add(candidate);
    }

    /** urls that two overlapping live matchups both claim. */
    public static HashSet<String> ambiguousEventLinks(Collection<Entry> entries, long now) {
        // Only live or on-break two-team games that started in the last 12 hours take part. Each
        // stream url collects the games that carry it; a url is ambiguous when two different games
        // starting within 90 minutes of each other carry it. Example: games at 19:00 and 20:15
        // sharing a url differ by 75 minutes and flag it; 19:00 and 21:00 differ by 120 minutes
        // and don't.
        HashMap<String, List<Schedule.Game>> byUrl = new HashMap<>();
        HashSet<String> ambiguous = new HashSet<>();
        for (Entry entry : entries) {
            Schedule.Game game = entry.game;
            if (game.home == null || game.away == null || !("in".equals(game.state) || "break".equals(game.state))
                    || game.start < now - 43200000L) continue;
            for (Candidate candidate : entry.streams) {
                List<Schedule.Game> games = byUrl.computeIfAbsent(candidate.url, url -> new ArrayList<>());
                // Each game is compared only with games already stored for the url, so the url is
                // flagged when its second game arrives; the same game listing a url twice matches
                // its own id and is not flagged.
                for (Schedule.Game other : games)
                    if (!other.id.equals(game.id) && Math.abs(other.start - game.start) <= 5400000L)
                        ambiguous.add(candidate.url);
                games.add(game);
            }
        }
        return ambiguous;
    }

    /**
     * Answers with the last home answer, or with an empty placeholder when there is none for
     * today's day and zone; asked() starts a rebuild either way.
     */
    public static JSONObject answer(Integer seen) {
        JSONObject home = asked();
        if (!today(home)) {
            // The placeholder reports loading and schedulePending, and teamsPending whenever any
            // team is followed, so the screen waits instead of showing an empty day.
            return Qr.of("live", new JSONArray(), "groups", new JSONArray(), "teams", new JSONArray(),
                    "followedTeams", Prefs.teams(), "teamsPending", Prefs.teams().length() > 0,
                    "highlightsRev", highlightsRev, "loading", Boolean.TRUE, "schedulePending", Boolean.TRUE,
                    "at", System.currentTimeMillis(), "day", Schedule.day(0), "zone", TimeZone.getDefault().getID());
        }
        // When the caller already holds the current highlights revision, the copy without
        // highlights is sent; for example seen 812 with home highlightsRev 812 drops them, seen
        // null sends everything.
        return seen != null && seen == home.optInt("highlightsRev") ? without(home) : home;
    }

    /** An empty answer keeps a recent non-empty listing for up to ten minutes. */
    public static Listing answered(Listing listing, ArrayList<Candidate.Feed> feeds, long now, long delay) {
        // An empty answer with a non-empty listing no older than ten minutes keeps the old feeds
        // and time and retries soon. Example: listing at 0, empty answer at 5 min, delay 3 min:
        // retryAt = min(600001, min(180000, 60000) + 300000) = 360000, one minute later. At 11
        // minutes the empty answer replaces the listing.
        if (feeds.isEmpty() && listing != null && !listing.feeds.isEmpty()) {
            long at = listing.at;
            if (now - at <= 600000L) {
                long retryAt = Math.min(600001L + at, Math.min(delay, 60000L) + now);
                return new Listing(at, listing.feeds, retryAt, 0);
            }
        }
        // A normal answer or an expired old listing stores the new feeds with no retry time and
        // clears coldFailures, so feeds() treats it as fresh until its ttl passes.
        return new Listing(now, feeds, 0L, 0);
    }

    /**
     * Returns the current home at once, possibly null or stale; the fresh answer reaches callers
     * later through homeListeners.
     */
    public static JSONObject asked() {
        JSONObject home;
        synchronized (HOME) {
            home = lastHome;
            homeAskedAt = SystemClock.elapsedRealtime();
            // The home is rebuilt when it is not for today, still loading, or made for a different
            // list of followed teams.
            if (today(home) && !home.optBoolean("loading")) {
                JSONArray teams = home.optJSONArray("followedTeams");
                if (teams == null || !teams.toString().equals(Prefs.teams().toString())) homeDirty = true;
            } else {
                homeDirty = true;
            }
            // Checked and set under HOME so two callers can't both start a loop.
            if (!homeRunning) {
                homeRunning = true;
                work.execute(Catalog::buildHome);
            }
        }
        return home;
    }

    /** Rebuilds the home answer until nothing has changed since the last build. */
    private static void buildHome() {
        // The dirty flag is cleared before each build, so a change that arrives during makeHome
        // sets it again and the loop builds once more; the loop ends only when a build finishes
        // with nothing new.
        try {
            while (true) {
                long epoch;
                synchronized (HOME) {
                    if (!homeDirty) return;
                    homeDirty = false;
                    // The epoch is read with the flag so a sportsChanged during the build can be
                    // detected.
                    epoch = homeEpoch.get();
                }
                JSONObject home = makeHome();
                int hash = homeHash(home);
                synchronized (HOME) {
                    // sportsChanged ran meanwhile: this answer is dropped; sportsChanged also set
                    // homeDirty, so the loop rebuilds under the new epoch.
                    if (epoch != homeEpoch.get()) continue;
                    lastHome = home;
                    builtAt = System.currentTimeMillis();
                }
                // A final answer saves at once; an answer still loading saves at most once a
                // minute.
                saveHome(home, hash, epoch, !home.optBoolean("loading"));
                // Listeners run only when the hash moved, so rebuilds that changed only keys in
                // NOT_NEWS stay silent.
                if (hash != toldHash) {
                    toldHash = hash;
                    for (Runnable listener : homeListeners) listener.run();
                }
            }
        } finally {
            // Cleared even when makeHome throws, so a later asked() or homeChanged() can start a
            // new loop.
            synchronized (HOME) {
                homeRunning = false;
            }
        }
    }

    /** Attaches feeds to entries - no network. */
    public static void attach(ArrayList<Entry> entries, List<Candidate.Feed> all, long listedAt, int offset,
                              LinkedHashMap<String, Entry> into) {
        // Two passes. First each English, non-channel feed is fitted to its best entry: team
        // groups by a matchup score, event groups by a time window; a feed that fits no entry and
        // belongs to a shown unscheduled group is bucketed as dated, undated, edge (another day)
        // or timeless. Then those buckets become Listed events, fight rows are unioned into cards,
        // and each surviving event becomes a generated game put into into. Last, entries about to
        // start get copies of channel streams for their networks.
        String date = Schedule.day(offset);
        ArrayList<Listed> groups = new ArrayList<>();
        ArrayList<Candidate.Feed> dated = new ArrayList<>();
        ArrayList<Candidate.Feed> undated = new ArrayList<>();
        List<Candidate.Feed> edge = new ArrayList<>();
        ArrayList<Candidate.Feed> timeless = new ArrayList<>();
        // Keyed by identity so two feeds with equal fields keep separate resolved events.
        IdentityHashMap<Candidate.Feed, String> resolved = new IdentityHashMap<>();
        ArrayList<Candidate.Feed> combat = new ArrayList<>();
        // The fight rows are gathered up front so a bare matchup can be resolved against any of
        // them, whatever their order in the list.
        for (Candidate.Feed feed : all) {
            if (!feed.channelList) {
                feed.sort();
                if (fight(feed.event)) combat.add(feed);
            }
        }

        for (Candidate.Feed feed : all) {
            if (feed.channelList) continue;
            long start = feed.start;
            // For today, a dated feed starting over 14 hours after or over 8 hours before the
            // listing time is dropped unless live. Example: listed at 12:00, a feed at 03:00 is 9
            // hours early and dropped, one at 05:00 is kept.
            if (offset == 0 && start > 0L && (start > listedAt + 50400000L || start < listedAt - 28800000L)
                    && !feed.live) continue;
            // A feed with no streams counts as English, so empty rows can still create or join
            // events.
            boolean english = feed.streams.isEmpty();
            for (Candidate stream : feed.streams) {
                if (stream.lang.equals("en")) {
                    english = true;
                    break;
                }
            }
            if (!english) continue;
            feed.sort();
            String event = feed.event;
            String sport = feed.sport;
            // A bare matchup listed as "ufc" takes the event of a same-named combat row.
            if ("ufc".equals(event) && feed.sides() != null && !feed.title.toLowerCase(Locale.US).contains("ufc")) {
                for (Candidate.Feed resolver : combat) {
                    if (resolver.sides() != null && sameEvent(resolver.title, feed.title)) {
                        resolver.sort();
                        event = resolver.event;
                        resolved.put(feed, event);
                        break;
                    }
                }
            }
            // A feed with no event, no sides and no weekday slot can match nothing; for days
            // beyond tomorrow only feeds naming an event are used.
            if (event == null && feed.sides() == null && Matcher.slot(feed.title) == 0 || offset > 1 && event == null)
                continue;
            Predicate<Schedule.Game> fits;
            // Rows from the official providers only fit games in their own groups or near the
            // listing time; others fit any entry.
            switch (feed.provider) {
                case "officialyoutube":
                    // Live games, or games starting within six hours of the listing.
                    fits = game -> game.live() || Math.abs(game.start - listedAt) < 21600000L;
                    break;
                case "hudltv":
                    fits = game -> game.group.startsWith("ncaa");
                    break;
                case "meac":
                case "swac":
                    // College games starting within a day either side of the listing.
                    fits = game -> game.group.startsWith("ncaa") && Math.abs(game.start - listedAt) < 86400000L;
                    break;
                case "necfrontrow":
                    // College games starting no later than a day after the listing.
                    fits = game -> game.group.startsWith("ncaa") && game.start <= listedAt + 86400000L;
                    break;
                default:
                    fits = null;
                    break;
            }
            Entry hit = null;
            double best = 0.0;
            for (Entry entry : entries) {
                if (fits != null && !fits.test(entry.game)) continue;
                Sports.Group group = Sports.get(entry.game.group);
                if (group == null) continue;
                // Team groups take only feeds without an event, and only when the feed names no
                // sport or the group's sport.
                if (group.teams) {
                    if (event != null || sport != null && !sport.equals(group.sport)) continue;
                    Schedule.Game game = entry.game;
                    double score = 0.0;
                    if (game.home != null && game.away != null) {
                        // gap is -1 when the feed has no start, which still passes the six-hour
                        // test below; such a feed then needs the game live or starting from 5
                        // hours before to 4 hours after the listing.
                        long gap = feed.start > 0L ? Math.abs(feed.start - game.start) : -1L;
                        if (gap <= 21600000L && (gap >= 0L || game.live()
                                || game.start - listedAt < 14400000L && listedAt - game.start < 18000000L)) {
                            String[] sides = feed.sides();
                            if (sides == null) {
                                // "Sunday Night Football" style titles name a weekday slot, not teams.
                                int slot = Matcher.slot(feed.title);
                                if (slot != 0 && "nfl".equals(group.id)) {
                                    Calendar kickoff = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
                                    kickoff.setTimeInMillis(game.start);
                                    if (kickoff.get(Calendar.DAY_OF_WEEK) == slot
                                            && kickoff.get(Calendar.HOUR_OF_DAY) >= 19) {
                                        // A slot title scores 1.4 plus up to 0.2 for closeness.
                                        // Example: one hour apart gives (1 - 3.6e6 / 2.16e7) * 0.2
                                        // = 0.167, so 1.567.
                                        score = (gap >= 0L ? (1.0 - gap / 2.16E07) * 0.2 : 0.0) + 1.4;
                                    }
                                }
                            } else {
                                boolean college = group.id.startsWith("ncaa");
                                // Both orientations are tried; a side's second name is scored only
                                // when the first passed 0.65. Example: home 0.9 then away 0.8 sums
                                // to 1.7; if the reversed pair fails, match is 1.7.
                                double homeFirst = Matcher.team(sides[0], game.home, college);
                                double awaySecond = homeFirst > 0.65 ? Matcher.team(sides[1], game.away, college) : 0.0;
                                double awayFirst = Matcher.team(sides[0], game.away, college);
                                double homeSecond = awayFirst > 0.65 ? Matcher.team(sides[1], game.home, college) : 0.0;
                                double match = Math.max(
                                        Math.min(homeFirst, awaySecond) > 0.65 ? homeFirst + awaySecond : 0.0,
                                        Math.min(awayFirst, homeSecond) > 0.65 ? awayFirst + homeSecond : 0.0);
                                if (match != 0.0) {
                                    // For college games the gender comes from the category, else
                                    // from the title; a gender of 1, or -1 for conflicting labels,
                                    // rejects the match.
                                    int gender = 0;
                                    if (college) {
                                        gender = Matcher.listingGender(feed.category);
                                        if (gender == 0) {
                                            String title = feed.title;
                                            boolean marked = game.home != null
                                                    && (Matcher.listingGender(game.home.name) != 0
                                                    || Matcher.listingGender(game.home.location) != 0)
                                                    || game.away != null
                                                    && (Matcher.listingGender(game.away.name) != 0
                                                    || Matcher.listingGender(game.away.location) != 0);
                                            // When neither team's name or location carries a
                                            // label, the whole title decides; otherwise every
                                            // label in the title is read so mixed labels give -1.
                                            if (!marked) {
                                                gender = Matcher.listingGender(title);
                                            } else if (title != null) {
                                                // conflicting labels in one title read as unknown (-1)
                                                java.util.regex.Matcher labels = Matcher.TITLE_GENDER_LABEL.matcher(title);
                                                while (labels.find()) {
                                                    int found = Matcher.listingGender(labels.group());
                                                    if (gender != 0 && found != gender) {
                                                        gender = -1;
                                                        break;
                                                    }
                                                    gender = found;
                                                }
                                            }
                                        }
                                    }
                                    if (gender != 1 && gender != -1) {
                                        // A matchup within an hour of kickoff gets 0.2 more.
                                        score = match + (gap >= 0L && gap < 3600000L ? 0.2 : 0.0);
                                    }
                                }
                            }
                        }
                    }
                    // Strictly greater, so on equal scores the earlier entry in the list keeps the
                    // feed.
                    if (score > best) {
                        hit = entry;
                        best = score;
                    }
                } else if (group.id.equals(event)) {
                    Schedule.Game game = entry.game;
                    // A live feed without a start is timed at the listing; a feed with neither
                    // start nor live flag has when 0 and matches no event game.
                    long when = feed.start > 0L ? feed.start : feed.live ? listedAt : 0L;
                    boolean during = false;
                    if (when != 0L) {
                        // Games with no usable end are taken to run six hours.
                        long end = game.end > game.start ? game.end : game.start + 21600000L;
                        // These games take a feed from six hours before start to the end, and only
                        // when both name the same matchup or every number in the card appears in
                        // the row and the titles overlap by 0.65. Example: card "Night 12 & ..."
                        // needs " 12 " in the row key.
                        if (game.id != null && game.id.startsWith("ev:one:")) {
                            if (when > game.start - 21600000L && when < end) {
                                String card = game.title.split("&", 2)[0];
                                String row = " " + Text.key(feed.title) + " ";
                                if (Text.sides(feed.title) != null && Text.sides(card) != null
                                        && sameEvent(card, feed.title)) {
                                    during = true;
                                } else {
                                    // every number of the card must appear in the row
                                    java.util.regex.Matcher numbers = Matcher.NUMBER.matcher(card);
                                    boolean numbered = true;
                                    while (numbers.find()) {
                                        if (!row.contains(" " + numbers.group() + " ")) {
                                            numbered = false;
                                            break;
                                        }
                                    }
                                    during = numbered && Matcher.overlap(feed.title, card) >= 0.65;
                                }
                            }
                        } else if (Matcher.overlap(feed.title, game.title) >= 0.5) {
                            // Titles that overlap by half may sit up to two days either side of
                            // the game.
                            during = when > game.start - 172800000L && when < end + 172800000L;
                        } else if ("golf".equals(game.group)) {
                            // Golf fits only a live game, and only a live feed or one within six
                            // hours of the listing.
                            during = game.live() && (feed.live || Math.abs(when - listedAt) < 21600000L);
                        } else {
                            // Any other event game takes feeds from four hours before to ten hours
                            // after its start.
                            during = when > game.start - 14400000L && when < game.start + 36000000L;
                        }
                    }
                    // An event hit scores 1.0 and replaces only a weaker hit, so the first fitting
                    // event entry keeps the feed.
                    if (during && best < 1.0) {
                        hit = entry;
                        best = 1.0;
                    }
                }
            }
            if (hit != null) {
                // Broadcasts.forGame picks the streams that suit this game; addAll drops those
                // already attached.
                addAll(hit.streams, Broadcasts.forGame(hit.game, feed.streams));
            } else if (event != null && Prefs.shown(event)) {
                Sports.Group group = Sports.get(event);
                if (group != null && !group.scheduled()) {
                    long when = feed.start > 0L ? feed.start : feed.live ? listedAt : 0L;
                    if (when != 0L) {
                        // A feed is today's when it starts on the target local day, or, for today,
                        // when it is live and already started.
                        boolean today = date.equals(Schedule.localDayOf(when))
                                || offset == 0 && feed.live && when <= listedAt;
                        // A dated fight feed on another day is kept as edge so a card running past
                        // midnight can still be joined.
                        if (today || feed.start > 0L && fight(event)) {
                            if (!event.equals("wwe") && !event.equals("aew")) {
                                // Feeds whose run is already over are skipped; wrestling shows are
                                // exempt. Example: a boxing feed started 08:00 and listed at 21:00
                                // is past its 12 hours and dropped.
                                long lasts = fight(event) ? 43200000L : runs(event, Arrays.asList(feed.title));
                                if (listedAt > when + lasts) continue;
                            }
                            (!today ? edge : feed.start > 0L ? dated : undated).add(feed);
                        }
                    } else if (fight(event) && offset == 0) {
                        // Fight feeds without any time are kept for today only, to join a dated
                        // card later.
                        timeless.add(feed);
                    }
                }
            }
        }

        // Dated non-fight feeds go straight into events; dated and edge fight feeds are collected
        // as cards to be unioned first.
        ArrayList<Candidate.Feed> cards = new ArrayList<>();
        for (Candidate.Feed feed : dated) {
            feed.sort();
            String named = resolved.getOrDefault(feed, feed.event);
            if (fight(named)) {
                cards.add(feed);
            } else {
                // A resolved feed joins loosely (12 hours) and its time doesn't vote.
                event(groups, named, feed.title, feed.start, resolved.containsKey(feed))
                        .add(feed, !resolved.containsKey(feed));
            }
        }
        // Cards before this index are today's; the rest are edge rows.
        int datedCards = cards.size();
        cards.addAll(edge);
        int rows = cards.size();
        // union of fight rows that name the same card
        int[] column = new int[rows];
        // Each row starts in its own column; a merge relabels every row up to i from the larger
        // label to the smaller, so each row ends labeled with the least index of its set.
        for (int i = 0; i < rows; i++) {
            column[i] = i;
            for (int j = 0; j < i; j++) {
                Candidate.Feed first = cards.get(i);
                Candidate.Feed second = cards.get(j);
                boolean wide = resolved.containsKey(first) || resolved.containsKey(second);
                // Already joined, or starting more than 4 hours apart (12 when either feed was
                // resolved).
                if (column[i] == column[j] || Math.abs(first.start - second.start) > (wide ? 12 : 4) * 3600000L)
                    continue;
                first.sort();
                String named = resolved.getOrDefault(first, first.event);
                second.sort();
                // Rows with different event names never join.
                if (!named.equals(resolved.getOrDefault(second, second.event))) continue;
                if (!sameEvent(first.title, second.title) && !sameCard(first.title, second.title)) {
                    // Titles that don't match still join when one provider lists them within 15
                    // minutes and they share a stream url.
                    if (!first.provider.equals(second.provider) || Math.abs(first.start - second.start) > 900000L)
                        continue;
                    boolean shared = false;
                    for (Candidate a : first.streams) {
                        for (Candidate b : second.streams) {
                            if (a.url.equals(b.url)) {
                                shared = true;
                                break;
                            }
                        }
                        if (shared) break;
                    }
                    if (!shared) continue;
                }
                int root = Math.max(column[i], column[j]);
                int replacement = Math.min(column[i], column[j]);
                for (int index = 0; index <= i; index++) if (column[index] == root) column[index] = replacement;
            }
        }
        // One Listed per column, created from its first row, whose start becomes the event's first
        // sighting.
        Listed[] byColumn = new Listed[rows];
        for (int i = 0; i < rows; i++) {
            Candidate.Feed feed = cards.get(i);
            int slot = column[i];
            Listed place = byColumn[slot];
            if (place == null) {
                feed.sort();
                String named = resolved.getOrDefault(feed, feed.event);
                place = new Listed(feed.start, named);
                byColumn[slot] = place;
            }
            place.add(feed, !resolved.containsKey(feed));
            if (i >= datedCards) place.edge = true;
            else place.day = true;
        }
        // Columns with only edge rows are dropped; a card needs at least one row on the target
        // day.
        for (Listed place : byColumn) if (place != null && place.day) groups.add(place);
        for (Candidate.Feed feed : undated) {
            feed.sort();
            String named = resolved.getOrDefault(feed, feed.event);
            // Undated feeds are first seen at the listing time; wrestling and fights match
            // loosely.
            event(groups, named, feed.title, listedAt, named.equals("wwe") || named.equals("aew") || fight(named))
                    .add(feed, true);
        }
        // Rows without a time only join an already dated event.
        for (Candidate.Feed feed : timeless) {
            feed.sort();
            String named = resolved.getOrDefault(feed, feed.event);
            for (Listed place : groups) {
                // Only events with at least one voted start take them, and the row's lack of time
                // adds no vote.
                if (!place.starts.isEmpty() && place.same(named, feed.title, listedAt, true)) {
                    place.add(feed, false);
                    break;
                }
            }
        }
        // A second pass folds fight events of one group first seen within 12 hours whose titles
        // name the same event or card. After a removal j restarts at i + 1, since the merged
        // titles may now match rows already passed.
        for (int i = 0; i < groups.size(); i++) {
            Listed place = groups.get(i);
            if (!fight(place.group)) continue;
            for (int j = i + 1; j < groups.size(); j++) {
                Listed other = groups.get(j);
                boolean same = false;
                if (other != place && place.group.equals(other.group)
                        && Math.abs(place.first - other.first) <= 43200000L) {
                    titles:
                    for (String a : place.titles) {
                        for (String b : other.titles) {
                            if (sameEvent(a, b) || sameCard(a, b)) {
                                same = true;
                                break titles;
                            }
                        }
                    }
                }
                if (!same) continue;
                place.titles.addAll(other.titles);
                place.by.addAll(other.by);
                for (Map.Entry<Long, Integer> start : other.starts.entrySet())
                    place.starts.merge(start.getKey(), start.getValue(), Integer::sum);
                place.live.addAll(other.live);
                addAll(place.streams, other.streams);
                place.big |= other.big;
                place.end = Math.max(place.end, other.end);
                place.edge |= other.edge;
                place.day |= other.day;
                // said keeps the earliest airing call of either event.
                if (other.said > 0L && (place.said == 0L || other.said < place.said)) place.said = other.said;
                groups.remove(j);
                j = i;
            }
        }
        ArrayList<Listed> shown = new ArrayList<>();
        HashSet<String> madeIds = new HashSet<>();
        HashSet<String> taken = new HashSet<>();
        for (Listed place : groups) {
            int sources = place.by.size();
            // An event is dropped unless it is big or a fight, and an event without any voted
            // start is dropped unless two or more providers reported it and it is not a fight.
            // Example: a wrestling show seen by one source without a time is dropped; by two
            // sources it is kept.
            if (!place.big && !fight(place.group) || place.starts.isEmpty() && (sources < 2 || fight(place.group)))
                continue;
            long start = place.start(listedAt);
            if (fight(place.group)) {
                // A card keeps the night it was first seen on.
                long[] night = null;
                // A card recorded under any of its titles keeps that start, if the start is not in
                // the future and lies within 12 hours of the voted one.
                for (String title : place.titles) {
                    long[] seen = nights.get(place.group + "|" + eventKey(title));
                    if (seen != null && seen[0] <= listedAt && Math.abs(seen[0] - start) < 43200000L) {
                        night = seen;
                        break;
                    }
                }
                if (night != null) {
                    start = Math.min(start, night[0]);
                    place.end = Math.max(place.end, night[1]);
                }
                // start, end (announced or start plus run) and listing time; the same array is
                // stored under every title so later runs find it by any spelling.
                long[] lease = {start, place.end > 0L ? place.end : start + place.runs(start), listedAt};
                for (String title : place.titles) nights.put(place.group + "|" + eventKey(title), lease);
                // held pins the start so start() and game() use it from now on.
                place.held = start;
            }
            // An event is shown when it has a today row, or falls on the target day, or for today
            // has already started, and when it has no votes or its run has not ended.
            if ((!place.edge || date.equals(Schedule.localDayOf(start)) || offset == 0 && start <= listedAt)
                    && (place.starts.isEmpty() || listedAt <= place.runs(start) + start)) {
                shown.add(place);
                // All made ids are reserved before any is dealt, so game() won't give one event
                // another's made id.
                madeIds.add(place.madeId(start));
            }
        }
        for (Listed place : shown) {
            Schedule.Game game = place.game(listedAt, taken, madeIds);
            Entry entry = new Entry(game);
            // An event without votes gets run 0; day() then never ends it by its run.
            entry.runs = place.starts.isEmpty() ? 0L : place.runs(place.start(listedAt));
            entry.streams.addAll(place.streams);
            into.put(game.id, entry);
            if (offset == 0) listed.put(game.id, listedAt);
        }
        // Updated only for today, so other days can't move the dropped-event check.
        if (offset == 0) Catalog.listedAt = listedAt;
        ArrayList<Schedule.Game> slate = new ArrayList<>();
        for (Entry entry : into.values()) slate.add(entry.game);
        HashMap<String, List<Candidate>> channels = null;
        for (Entry entry : into.values()) {
            // Channel streams are added only for games not over and starting within an hour.
            if (entry.game.over() || entry.game.start - listedAt > 3600000L) continue;
            // Built once per call, the first time a game needs it.
            if (channels == null) {
                channels = new HashMap<>();
                for (Candidate.Feed row : all) {
                    // Uses channel-list rows and rows whose first stream names a channel.
                    if (!row.channelList && !row.streams.isEmpty() && row.streams.get(0).channelName == null) continue;
                    for (Candidate stream : row.streams) {
                        // A stream's own channel name wins; a channel-list row's title names its
                        // streams.
                        String name = stream.channelName != null ? stream.channelName : row.channelList ? row.title : null;
                        String network = Text.network(name);
                        if (network != null) channels.computeIfAbsent(network, key -> new ArrayList<>()).add(stream);
                    }
                }
            }
            HashSet<String> have = new HashSet<>();
            for (Candidate stream : entry.streams) {
                have.add(stream.id());
                have.add(stream.url);
            }
            ArrayList<String> names = new ArrayList<>(entry.game.networks);
            names.addAll(entry.game.local);
            for (String label : names) {
                String network = Text.network(label);
                // A network that also covers another game on the slate is skipped.
                if (!Broadcasts.unambiguous(entry.game, network, slate)) continue;
                List<Candidate> exact = network == null ? null : channels.get(network);
                if (exact == null) continue;
                for (Candidate source : exact) {
                    // A copy is added so setting the per-game label leaves the shared source
                    // untouched.
                    Candidate copy = new Candidate(source.kind, source.provider, source.url);
                    copy.referer = source.referer;
                    copy.label = label;
                    copy.lang = source.lang;
                    copy.hd = source.hd;
                    copy.heightHint = source.heightHint;
                    copy.agent = source.agent;
                    copy.officialTeamA = source.officialTeamA;
                    copy.officialTeamB = source.officialTeamB;
                    copy.channel = true;
                    copy.channelName = source.channelName != null ? source.channelName : label;
                    // A source url already on the entry is skipped, and copies are deduplicated by
                    // id.
                    if (!have.contains(source.url) && have.add(copy.id())) {
                        have.add(source.url);
                        entry.streams.add(copy);
                    }
                }
            }
        }
    }

    /**
     * Joins the feeds of selected sources only; listings of sources switched off stay in the map
     * but are left out.
     */
    public static ArrayList<Candidate.Feed> currentFeeds() {
        ArrayList<Candidate.Feed> all = new ArrayList<>();
        HashSet<String> selected = new HashSet<>(sources());
        for (Map.Entry<String, Listing> entry : listings.entrySet())
            if (selected.contains(entry.getKey())) all.addAll(entry.getValue().feeds);
        return all;
    }

    /**
     * Builds one day's entries, optionally for one group. Scoreboards start first, listings are
     * read in parallel when asked, and one deadline covers both waits: 450 ms for a home build and
     * 15 s otherwise. After attach, entries are filtered for ambiguous links, registered in known,
     * and for today the generated events are ended by run, verification or absence from the
     * listings.
     */
    public static ArrayList<Entry> day(int offset, String only, boolean refresh, HomeProgress progress) {
        long now = System.currentTimeMillis();
        String date = Schedule.day(offset);
        ArrayList<Sports.Group> which = new ArrayList<>();
        for (Sports.Group group : Sports.ALL) {
            // Shown groups with a schedule, plus mma which has its own schedule.
            if (Prefs.shown(group.id) && (group.scheduled() || "mma".equals(group.id))
                    && (only == null || only.equals(group.id))) which.add(group);
        }
        HashSet<String> followed = followedLeagues();
        // Followed teams' leagues are queued first on the limited scoreboard pool.
        which.sort(Comparator.comparingInt(group -> followed.contains(group.id) ? 0 : 1));
        ArrayList<Future<ArrayList<Schedule.Game>>> boards = new ArrayList<>();
        HashSet<Future<ArrayList<Schedule.Game>>> yesterday = new HashSet<>();
        HashMap<Future<ArrayList<Schedule.Game>>, String> boardGroups = new HashMap<>();
        for (Sports.Group group : which) {
            Future<ArrayList<Schedule.Game>> board = scoreboard(group, date);
            boards.add(board);
            boardGroups.put(board, group.id);
            // Before 6am yesterday's games may still be live.
            if (offset == 0 && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 6) {
                Future<ArrayList<Schedule.Game>> late = scoreboard(group, Schedule.day(-1));
                yesterday.add(late);
                boards.add(late);
            }
        }
        long revision = listingRevision.get();
        // Only calls without progress wait on a listing read, and only for today and tomorrow;
        // home builds use what is already listed.
        Future<ArrayList<Candidate.Feed>> reading = progress == null && offset <= 1
                ? work.submit(() -> feeds(15000L, refresh)) : null;
        LinkedHashMap<String, Entry> games = new LinkedHashMap<>();
        // one deadline for the whole schedule
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(progress != null ? 450L : 15000L);
        for (Future<ArrayList<Schedule.Game>> board : boards) {
            try {
                // The remaining time shrinks with each board; past the deadline only boards
                // already done return.
                for (Schedule.Game game : board.get(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS)) {
                    // Yesterday's boards contribute only games still live.
                    if (yesterday.contains(board) && !game.live()) continue;
                    games.put(game.id, new Entry(game));
                }
            } catch (Exception e) {
                // A late or failed board marks the build pending, and failed only on an
                // ExecutionException; the cache entry is used when its time is not in the future.
                if (progress != null) {
                    progress.pending = true;
                    if (e instanceof ExecutionException) progress.failed = true;
                    String requested = boardGroups.get(board);
                    if (requested != null) progress.pendingGroups.add(requested);
                    // A late board shows what the cache already has.
                    List<Schedule.Game> cachedGames = null;
                    if (requested != null) {
                        Sports.Group group = Sports.get(requested);
                        if (group != null && group.scheduled() && !"mma".equals(group.id)) {
                            Schedule.Cached cached = Schedule.cache.get(group.path + "@" + date
                                    + Schedule.scoreboardQuery(group.path));
                            if (cached != null && System.currentTimeMillis() >= cached.at) cachedGames = cached.games;
                        }
                    }
                    if (cachedGames != null) for (Schedule.Game game : cachedGames) games.put(game.id, new Entry(game));
                }
            }
        }
        // Two or more regular-season Sunday afternoon games make one generated window game.
        Schedule.Game redZone = null;
        if (only == null || "nfl".equals(only)) {
            // RedZone covers the Sunday afternoon windows, Eastern time.
            ArrayList<Schedule.Game> sunday = new ArrayList<>();
            for (Entry entry : games.values()) {
                Schedule.Game game = entry.game;
                if (game != null && "nfl".equals(game.group) && game.home != null && game.away != null
                        && !game.postseason && game.start > 0L) {
                    Calendar kickoff = Calendar.getInstance(RedZone.EASTERN);
                    kickoff.setTimeInMillis(game.start);
                    int month = kickoff.get(Calendar.MONTH);
                    int minute = kickoff.get(Calendar.HOUR_OF_DAY) * 60 + kickoff.get(Calendar.MINUTE);
                    // Months September to December or January (Calendar.MONTH counts from 0),
                    // Sundays with kickoff from 12:30 to 17:00 Eastern (minutes 750 to 1020).
                    if ((month >= 8 || month == 0) && kickoff.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                            && minute >= 750 && minute <= 1020) sunday.add(game);
                }
            }
            if (sunday.size() >= 2) {
                long clock = System.currentTimeMillis();
                long first = Long.MAX_VALUE;
                long last = 0L;
                int finished = 0;
                int playing = 0;
                for (Schedule.Game game : sunday) {
                    first = Math.min(first, game.start);
                    last = Math.max(last, game.start);
                    if (game.over()) finished++;
                    else if ("in".equals(game.state) || "break".equals(game.state)) playing++;
                }
                redZone = new Schedule.Game();
                Calendar opens = Calendar.getInstance(RedZone.EASTERN);
                opens.setTimeInMillis(first);
                // The id carries the Eastern date of the earliest kickoff as four-digit year,
                // two-digit month and day.
                redZone.id = "ev:redzone:".concat(String.format(Locale.US, "%04d%02d%02d", opens.get(Calendar.YEAR),
                        opens.get(Calendar.MONTH) + 1, opens.get(Calendar.DAY_OF_MONTH)));
                redZone.group = "nfl";
                redZone.league = "NFL";
                redZone.title = "NFL RedZone";
                redZone.shortTitle = "RedZone";
                redZone.venue = "Every touchdown from every game";
                redZone.networks.add("NFL RedZone");
                redZone.start = first;
                // The window ends four hours after the last kickoff.
                redZone.end = 14400000L + last;
                redZone.week = sunday.get(0).week;
                redZone.season = sunday.get(0).season;
                // It is "post" once every game is finished or six hours have passed since the last
                // kickoff; "pre" before the first kickoff with nothing started; otherwise "in"
                // with a count of games on.
                if (finished != sunday.size() && clock <= last + 21600000L) {
                    if (playing <= 0 && finished <= 0 && clock < first) {
                        redZone.state = "pre";
                    } else {
                        redZone.state = "in";
                        redZone.detail = playing == 1 ? "1 game on"
                                : playing > 1 ? playing + " games on" : finished > 0 ? "Late games next" : "Kickoff";
                    }
                } else {
                    redZone.state = "post";
                    redZone.detail = "Off the air";
                }
                // Unfinished games first, then by kickoff, for the window's game list.
                sunday.sort(Comparator.comparingInt((Schedule.Game game) -> game.over() ? 1 : 0)
                        .thenComparingLong(game -> game.start));
                // The window map is cleared past eight entries to bound it.
                if (RedZone.windows.size() > 8) RedZone.windows.clear();
                RedZone.windows.put(redZone.id, sunday);
            }
            if (redZone != null) games.put(redZone.id, new Entry(redZone));
        }
        // When boards are pending, only the ids present before attach are kept afterwards, so no
        // generated events are added while the schedule is incomplete.
        HashSet<String> settled = progress != null && progress.pending ? new HashSet<>(games.keySet()) : null;
        try {
            List<Candidate.Feed> feeds = reading == null ? currentFeeds()
                    : reading.get(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            long started = System.nanoTime();
            long cpu = Debug.threadCpuTimeNanos();
            attach(new ArrayList<>(games.values()), feeds, now, offset, games);
            Entry window = redZone == null ? null : games.get(redZone.id);
            // The window gets its own listed streams from an hour before it opens until it is
            // over.
            if (window != null && !window.game.over() && window.game.start - now < 3600000L)
                RedZone.listed(window.streams, feeds, now);
            if (progress != null) {
                Telemetry.time((System.nanoTime() - started) / 1000000L, "catalog.attach");
                Telemetry.time((Debug.threadCpuTimeNanos() - cpu) / 1000000L, "catalog.attach.cpu");
            }
        } catch (Exception e) {
            // A failed attach leaves the scoreboard entries as they are.
            Log.w("DalneviaCatalog", "attach: " + e);
        }
        if (settled != null) games.keySet().retainAll(settled);

        ArrayList<Entry> shown = new ArrayList<>();
        for (Entry entry : games.values()) if (only == null || only.equals(entry.game.group)) shown.add(entry);
        shown.sort(Comparator.comparingLong(entry -> entry.game.start));
        ArrayList<Schedule.Game> slate = new ArrayList<>();
        for (Entry entry : shown) slate.add(entry.game);
        // An entry without streams takes the streams of the previous entry of the same id, unless
        // the game is over, so a rebuild that missed listings doesn't blank a game.
        for (Entry entry : shown) {
            Entry evidence = known.get(entry.game.id);
            if (entry.streams.isEmpty() && evidence != null && !evidence.streams.isEmpty() && !entry.game.over())
                entry.streams.addAll(evidence.streams);
        }
        HashSet<String> ambiguous = ambiguousEventLinks(shown, now);
        for (Entry entry : shown) {
            // Channel copies must still name an unambiguous network on the final slate; other
            // streams must not be shared by two overlapping live games.
            entry.streams.removeIf(candidate -> candidate.channel
                    ? !Broadcasts.unambiguous(entry.game, Text.network(candidate.channelName), slate)
                    : ambiguous.contains(candidate.url));
            entry.listingRevision = revision;
            // The new entry replaces any earlier one for the id.
            known.put(entry.game.id, entry);
        }
        // A generated event that ran its course, or that the listings dropped, is over.
        if (offset == 0) {
            for (Entry entry : known.values()) {
                // Only generated events with a run, not yet over and already started, are checked.
                if (!entry.game.id.startsWith("ev:") || entry.runs <= 0L || entry.game.over()) continue;
                if (now < entry.game.start) continue;
                long[] finished = ended.get(entry.game.id);
                // More streams than when it was judged ended revives the event.
                if (finished != null && entry.streams.size() > finished[1]) {
                    ended.remove(entry.game.id);
                    finished = null;
                }
                // Past two hours, a failed verification ends the event at start plus run,
                // remembering the current stream count.
                if (finished == null && now > entry.game.start + 7200000L && "no".equals(Verifier.state(entry.game.id))) {
                    finished = new long[]{entry.game.start + entry.runs, entry.streams.size()};
                    ended.put(entry.game.id, finished);
                }
                Long seen = listed.get(entry.game.id);
                // Gone when its last listing is more than ten minutes older than today's latest.
                boolean gone = seen != null && listedAt - seen > 600000L;
                // It stays on while in this build, or while within its run and not gone. Example:
                // started 20:00, run 3 hours, listed 5 minutes ago: on at 22:00, "post" after
                // 23:00.
                if (finished == null && (games.containsKey(entry.game.id)
                        || now <= entry.game.start + entry.runs && !gone)) continue;
                entry.game.state = "post";
            }
        }
        // ended expires three days after its expected end, and generated entries 21 days after
        // their start.
        ended.values().removeIf(finished -> now > finished[0] + 259200000L);
        known.values().removeIf(entry -> entry.game.id.startsWith("ev:") && now > entry.game.start + 1814400000L);
        String weekAgo = Schedule.localDayOf(now - 604800000L);
        // Keys end in a day; those comparing below the day a week ago are removed.
        eventIds.keySet().removeIf(key -> key.substring(key.lastIndexOf('|') + 1).compareTo(weekAgo) < 0);
        // listed and onAir follow known, so they shrink with it.
        listed.keySet().removeIf(id -> !known.containsKey(id));
        onAir.keySet().removeIf(id -> !known.containsKey(id));
        // A night expires once its coverage end has passed.
        nights.values().removeIf(night -> now > night[1]);
        return shown;
    }

    /**
     * The first event in groups that accepts the title wins, so order decides which event takes an
     * ambiguous feed; otherwise a new event first seen at `at` is appended.
     */
    public static Listed event(ArrayList<Listed> groups, String group, String title, long at, boolean big) {
        for (Listed place : groups) if (place.same(group, title, at, big)) return place;
        Listed place = new Listed(at, group);
        groups.add(place);
        return place;
    }

    /** Two-sided titles key on both sides in a fixed order. */
    public static String eventKey(String title) {
        // Example: titles "y vs x" and "x vs y" both key their sides and join them in sorted
        // order, giving one key.
        String[] sides = Text.sides(title);
        if (sides == null) return Text.key(title);
        String left = Text.key(sides[0]);
        String right = Text.key(sides[1]);
        return left.compareTo(right) < 0 ? left + "|" + right : right + "|" + left;
    }

    /** Keeps the old feeds after a failure; with none, backs off 10s, 20s, 40s up to five minutes. */
    public static Listing failedListing(Listing listing, long now, long delay) {
        // With feeds in hand, they are kept and retried after at most five minutes, and
        // coldFailures resets to 0.
        if (listing != null && !listing.feeds.isEmpty()) {
            return new Listing(listing.at, listing.feeds, Math.min(delay, 300000L) + now, 0);
        }
        int failures = listing != null ? 1 + listing.coldFailures : 1;
        // Cold failures back off 10000 << (failures - 1) capped at one minute for the first four:
        // 10 s, 20 s, 40 s, 60 s; from the fifth on, five minutes. A ttl shorter than the backoff
        // wins.
        long backoff = failures <= 4 ? Math.min(60000L, 10000L << failures - 1) : 300000L;
        // The previous listing time is kept so the entry doesn't look freshly read.
        long at = listing == null ? now : listing.at;
        List<Candidate.Feed> feeds = listing == null ? new ArrayList<>() : listing.feeds;
        return new Listing(at, feeds, Math.min(delay, backoff) + now, failures);
    }

    /**
     * True when either side's team is a favorite of the game's group.
     */
    public static boolean favorite(Schedule.Game game) {
        return game.home != null && Prefs.favorite(game.group, game.home.id)
                || game.away != null && Prefs.favorite(game.group, game.away.id);
    }

    /** Starts the reads that are due and waits up to {@code wait} ms for the ones the caller needs. */
    public static ArrayList<Candidate.Feed> feeds(long wait, boolean force) {
        // For each selected source, decides whether a read is due, starts it on the right pool,
        // and waits only for the foreground reads the caller needs; the answer is whatever
        // listings exist after the wait.
        long now = System.currentTimeMillis();
        long deadline = SystemClock.elapsedRealtime() + wait;
        HashMap<String, Future<ArrayList<Candidate.Feed>>> due = new HashMap<>();
        for (String name : sources()) {
            Listing listing = listings.get(name);
            if (listing != null) {
                if (held) continue;
                long ttl = ttl(name);
                // A listing is fresh while its retry time is within five minutes and either not
                // reached yet or absent with the listing younger than the ttl. Example: read at t
                // with ttl 90 s and no retry: skipped until t + 90 s. A listing time in the
                // future, or a retry over five minutes away, counts as due.
                if (now >= listing.at && listing.retryAt - now <= 300000L
                        && (now < listing.retryAt || listing.retryAt == 0L && now - listing.at < ttl)) continue;
            }
            int traffic;
            // 1 is an ordinary source read whenever due; 2 is an official source read around
            // college games; 3 is the combat source, read in weekend windows or around its events.
            switch (name) {
                case "officialyoutube":
                case "hbcugo":
                case "hudltv":
                case "meac":
                case "swac":
                case "necfrontrow":
                    traffic = 2;
                    break;
                case "officialcombat":
                    traffic = 3;
                    break;
                default:
                    traffic = 1;
                    break;
            }
            // Official sources are read only around their events.
            boolean read = traffic == 1;
            if (!read && traffic == 3) {
                Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                utc.setTimeInMillis(now);
                int weekday = utc.get(Calendar.DAY_OF_WEEK);
                int hour = utc.get(Calendar.HOUR_OF_DAY);
                // UTC Friday or Saturday from noon, or Saturday or Sunday before 06:00.
                read = hour >= 12 ? weekday == Calendar.FRIDAY || weekday == Calendar.SATURDAY
                        : hour < 6 && (weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY);
            }
            if (!read) {
                for (Entry entry : known.values()) {
                    Schedule.Game game = entry.game;
                    // A game not over, starting within three hours or started under six hours ago.
                    if ((traffic == 3 ? game.id.startsWith("ev:one:")
                            : "ncaab".equals(game.group) || "ncaaf".equals(game.group)) && !game.over()
                            && game.start - now < 10800000L && now - game.start < 21600000L) {
                        read = true;
                        break;
                    }
                }
            }
            if (!read) continue;
            boolean background = traffic != 1;
            // computeIfAbsent keeps one read per source; the task stores the listing built from
            // the listing before the read, then removes itself, bumps the revision and asks for a
            // rebuild whether it failed or not.
            Future<ArrayList<Candidate.Feed>> reading = loading.computeIfAbsent(name, source ->
                    (background ? slowReads : listingReads).submit(() -> {
                        long started = System.currentTimeMillis();
                        Listing before = listings.get(source);
                        try {
                            ArrayList<Candidate.Feed> fresh = read(source);
                            listings.put(source, answered(before, fresh, started, ttl(source)));
                            return fresh;
                        } catch (Exception e) {
                            listings.put(source, failedListing(before, started, ttl(source)));
                            throw e;
                        } finally {
                            loading.remove(source);
                            listingRevision.incrementAndGet();
                            homeChanged();
                        }
                    }));
            // Background sources are never waited for; others only when forced or never listed
            // yet.
            if (wait > 0L && !background && (force || listing == null)) due.put(name, reading);
        }
        for (Future<ArrayList<Candidate.Feed>> reading : due.values()) {
            try {
                // Each wait is at least 1 ms, so a read already done still returns its result.
                reading.get(Math.max(1L, deadline - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {
                // a slow source is picked up by a later call
            }
        }
        return currentFeeds();
    }

    /**
     * Only boxing and mma count as fights.
     */
    public static boolean fight(String group) {
        return "boxing".equals(group) || "mma".equals(group);
    }

    public static Entry find(String gameId) {
        return gameId == null ? null : known.get(gameId);
    }

    public static HashSet<String> followedLeagues() {
        HashSet<String> leagues = new HashSet<>();
        JSONArray teams = Prefs.teams();
        for (int i = 0; i < teams.length(); i++) {
            JSONObject team = teams.optJSONObject(i);
            if (team == null) continue;
            for (Sports.Group group : Sports.ALL) {
                if (group.id.equals(team.optString("group")) || Sports.sameClubs(group.id, team.optString("group")))
                    leagues.add(group.id);
            }
        }
        return leagues;
    }

    /**
     * Rematches the listings first when they changed since the game's entry was built, then
     * returns the game's JSON with its ranked stream list, or null when the id can't be found.
     */
    public static JSONObject game(String gameId) {
        if (needsListingMatch(gameId)) day(0, null, false, null);
        ArrayList<Candidate> streams = streams(gameId, false);
        Entry hit = find(gameId);
        // not in any loaded day: look the id up in the nearby days of its group
        if (hit == null) {
            // The part before the first colon names the group; scheduled groups are searched six
            // days ahead, then yesterday.
            int colon = gameId.indexOf(':');
            Sports.Group owner = colon > 0 ? Sports.get(gameId.substring(0, colon)) : null;
            if (owner != null && owner.scheduled()) {
                search:
                for (int offset : new int[]{1, 2, 3, 4, 5, 6, -1}) {
                    for (Schedule.Game candidate : Schedule.games(owner, Schedule.day(offset))) {
                        if (gameId.equals(candidate.id)) {
                            // putIfAbsent keeps an entry that another thread added meanwhile.
                            known.putIfAbsent(gameId, new Entry(candidate));
                            hit = known.get(gameId);
                            break search;
                        }
                    }
                }
            }
        }
        if (hit == null) return null;
        JSONObject out = json(hit);
        JSONArray shaped = new JSONArray();
        for (int i = 0; i < streams.size(); i++) {
            Candidate s = streams.get(i);
            // Streams are numbered from 1 in ranked order.
            shaped.put(Qr.of("id", s.id(), "number", i + 1, "label", s.label, "lang", s.lang,
                    "hd", s.hd == null ? JSONObject.NULL : s.hd, "channel", s.channel,
                    "works", Verifier.works(s), "dead", Verifier.dead(s)));
        }
        Qr.put(out, "list", shaped);
        Qr.put(out, "streams", streams.size());
        Qr.put(out, "hasStreamListings", !streams.isEmpty());
        Qr.put(out, "streamsExact", Boolean.TRUE);
        // A game without streams has no ready state to show.
        if (streams.isEmpty()) out.remove("ready");
        if (hit.game.home != null && hit.game.away != null) {
            Qr.put(out.optJSONObject("home"), "fav", Prefs.favorite(hit.game.group, hit.game.home.id));
            Qr.put(out.optJSONObject("away"), "fav", Prefs.favorite(hit.game.group, hit.game.away.id));
        }
        return out;
    }

    /**
     * Synchronized so the counter and held change together.
     */
    public static synchronized void holdListings(boolean hold) {
        holding = Math.max(0, holding + (hold ? 1 : -1));
        held = holding > 0 && Qr.get() == 0;
    }

    /**
     * Marks the home dirty; a rebuild starts now only if someone asked within 45 seconds,
     * otherwise the next asked() builds.
     */
    public static void homeChanged() {
        synchronized (HOME) {
            homeDirty = true;
            if (SystemClock.elapsedRealtime() - homeAskedAt < 45000L && !homeRunning) {
                homeRunning = true;
                work.execute(Catalog::buildHome);
            }
        }
    }

    /**
     * Counts live games per group from the current home. Generated events count unless verified
     * "no" or known to have 0 streams; scoreboard games count unless their data is over 90 seconds
     * old.
     */
    public static JSONObject homeCounts() {
        JSONObject home = asked();
        JSONObject live = new JSONObject();
        boolean isToday = today(home);
        JSONArray groups = isToday ? home.optJSONArray("groups") : null;
        long now = System.currentTimeMillis();
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            JSONArray games = group.optJSONArray("games");
            int on = 0;
            for (int j = 0; games != null && j < games.length(); j++) {
                JSONObject game = games.optJSONObject(j);
                if (game == null || !"in".equals(game.optString("state"))) continue;
                if (game.optString("id").startsWith("ev:")) {
                    if ("no".equals(game.optString("ready"))
                            || game.opt("streams") instanceof Number && game.optInt("streams") == 0) continue;
                } else {
                    long asOf = game.optLong("asOf");
                    if (asOf > 0L && now - asOf > 90000L) continue;
                }
                on++;
            }
            if (on > 0) Qr.put(live, group.optString("id"), on);
        }
        JSONObject counts = isToday ? home.optJSONObject("count") : null;
        // Before today's home exists, the counts are empty and pending is true.
        return Qr.of("today", counts == null ? new JSONObject() : counts, "live", live,
                "at", isToday ? home.optLong("at") : 0L,
                "pending", !isToday || home.optBoolean("schedulePending"));
    }

    /**
     * Sums the game arrays of all groups.
     */
    public static int homeGames(JSONObject home) {
        JSONArray groups = home.optJSONArray("groups");
        int count = 0;
        for (int i = 0; groups != null && i < groups.length(); i++)
            count += groups.optJSONObject(i).optJSONArray("games").length();
        return count;
    }

    /** Hash of the home answer without the keys that change on every build. */
    public static int homeHash(Object value) {
        // Combines key hashes and value hashes recursively in key order, skipping NOT_NEWS keys at
        // every depth. Example: {"at":5,"x":1} and {"at":9,"x":1} hash alike.
        int hash = 17;
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!NOT_NEWS.contains(key)) hash = homeHash(object.opt(key)) + (key.hashCode() + hash * 31);
            }
            return hash;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) hash = hash * 31 + homeHash(array.opt(i));
            return hash;
        }
        return value != null ? value.hashCode() : 0;
    }

    /**
     * The summary JSON of one game. streams is null when an English, compatible stream exists and
     * 0 otherwise; streamsExact is false because the count is only a hint, which game() replaces
     * with exact values.
     */
    public static JSONObject json(Entry entry) {
        Schedule.Game game = entry.game;
        JSONObject out = Qr.of("id", game.id, "group", game.group, "league", game.league, "title", game.title,
                "short", game.shortTitle, "start", game.start, "state", game.state, "detail", game.detail,
                "venue", game.venue, "networks", new JSONArray(game.networks), "asOf", game.asOf);
        if (game.home != null) Qr.put(out, "home", game.home.json());
        if (game.away != null) Qr.put(out, "away", game.away.json());
        // The clip and recap are shown only after the game.
        if (game.over() && game.clip != null) {
            Qr.put(out, "clip", game.clip);
            Qr.put(out, "recap", game.recap);
        }
        boolean english = false;
        for (Candidate candidate : entry.streams) {
            if ("en".equals(candidate.lang) && Broadcasts.compatible(game, candidate)) {
                english = true;
                break;
            }
        }
        Qr.put(out, "streams", english ? JSONObject.NULL : Integer.valueOf(0));
        Qr.put(out, "hasStreamListings", english);
        Qr.put(out, "streamsExact", Boolean.FALSE);
        Qr.put(out, "fav", favorite(game));
        Sports.Group group = Sports.get(game.group);
        Qr.put(out, "sport", group == null ? "" : group.sport);
        Qr.put(out, "groupName", group != null ? group.name : "");
        Qr.put(out, "rank", group == null ? 99 : group.rank);
        // Window games list their member games with both teams, which the window selection
        // required.
        if (RedZone.is(game)) {
            Qr.put(out, "special", "redzone");
            List<Schedule.Game> window = RedZone.windows.get(game.id);
            JSONArray games = new JSONArray();
            for (int i = 0; window != null && i < window.size(); i++) {
                Schedule.Game one = window.get(i);
                JSONObject away = Qr.of("abbr", one.away.abbr, "short", one.away.shortName, "logo", one.away.logo,
                        "color", one.away.color, "score", one.away.score);
                JSONObject home = Qr.of("abbr", one.home.abbr, "short", one.home.shortName, "logo", one.home.logo,
                        "color", one.home.color, "score", one.home.score);
                games.put(Qr.of("id", one.id, "state", one.state, "start", one.start, "detail", one.detail,
                        "away", away, "home", home));
            }
            Qr.put(out, "games", games);
        }
        // The ready state is added only for games live or starting within 30 minutes that have
        // English streams.
        if (english && (game.live() || !game.over() && game.start - System.currentTimeMillis() < 1800000L))
            Qr.put(out, "ready", Verifier.state(game.id));
        return out;
    }

    /**
     * Reports at most 32 sources; ageMs is -1 when there is no listing or it has no time.
     */
    public static JSONObject listingDiagnostics() {
        JSONObject out = new JSONObject();
        long now = System.currentTimeMillis();
        int count = 0;
        for (String name : sources()) {
            if (++count > 32) break;
            Listing listing = listings.get(name);
            long age = listing != null && listing.at != 0L ? Math.max(0L, now - listing.at) : -1L;
            Qr.put(out, name, Qr.of("cached", listing != null, "loading", loading.containsKey(name),
                    "feeds", listing == null ? 0 : listing.feeds.size(), "ageMs", age));
        }
        return out;
    }

    /** the whole slate, already computed. */
    public static JSONObject makeHome() {
        // Builds the home answer: today's entries with a 450 ms board deadline, the live strip,
        // rows per group, followed teams' next games and highlights. It also sweeps the
        // verification maps and queues checks for games near their start.
        long now = System.currentTimeMillis();
        homeBoards = Schedule.revision.get();
        HomeProgress progress = new HomeProgress();
        JSONArray follow = Prefs.teams();
        ArrayList<Entry> today = new ArrayList<>(day(0, null, false, progress));
        boolean listingsLoading = stillLoading();
        // Once listings have settled, generated events without streams are removed.
        today.removeIf(entry -> !listingsLoading && entry.game.id.startsWith("ev:") && entry.streams.isEmpty());
        // Only builds with every board in time are kept for scheduleNow.
        if (!progress.pending) {
            homeDay = today;
            homeDayName = Schedule.day(0);
            homeDayAt = now;
        }
        HashMap<String, JSONObject> shaped = new HashMap<>();
        JSONArray live = new JSONArray();
        ArrayList<Entry> running = new ArrayList<>();
        for (Entry entry : today) {
            // Live games with streams, or any live team game.
            if (entry.game.live() && (!entry.streams.isEmpty() || Sports.get(entry.game.group) != null && Sports.get(entry.game.group).teams))
                running.add(entry);
        }
        // Window game first, then favorites, games in play before breaks, mma last, then by start.
        running.sort(Comparator.comparingInt((Entry e) -> RedZone.is(e.game) ? 0 : 1)
                .thenComparingInt(e -> favorite(e.game) ? 0 : 1)
                .thenComparingInt(e -> "break".equals(e.game.state) ? 1 : 0)
                .thenComparingInt(e -> "mma".equals(e.game.group) ? 1 : 0)
                .thenComparingLong(e -> e.game.start));
        for (Entry entry : running) {
            // While listings are loading, live games without streams stay so they can show as
            // being checked.
            if (!listingsLoading && entry.streams.isEmpty()) continue;
            live.put(shaped.computeIfAbsent(entry.game.id, id -> json(entry)));
        }
        // Coverage telemetry: live games, and how many of them have streams.
        if (!progress.pending) {
            synchronized (Catalog.class) {
                long checkedAt = System.currentTimeMillis();
                // At most once per half hour, after listings settle; streamless live event games
                // seen in the last ten minutes are counted as uncovered too.
                if (!within(coverageAt, 1800000L) && !stillLoading()) {
                    ArrayList<Entry> covered = new ArrayList<>(running);
                    HashSet<String> seen = new HashSet<>();
                    for (Entry entry : running) seen.add(entry.game.id);
                    for (Entry entry : known.values()) {
                        Sports.Group group = Sports.get(entry.game.group);
                        if (group != null && !group.teams && entry.game.live() && entry.streams.isEmpty()
                                && !RedZone.is(entry.game) && Prefs.shown(group.id)
                                && checkedAt - entry.at < 600000L && seen.add(entry.game.id)) covered.add(entry);
                    }
                    if (!covered.isEmpty()) {
                        coverageAt = checkedAt;
                        int withStreams = 0;
                        for (Entry entry : covered) {
                            Telemetry.count("coverage.live." + entry.game.group);
                            if (entry.streams.isEmpty()) continue;
                            withStreams++;
                            Telemetry.count("coverage.withStreams." + entry.game.group);
                        }
                        Telemetry.add(covered.size(), "coverage.live");
                        Telemetry.add(withStreams, "coverage.withStreams");
                    }
                }
            }
        }
        // Entries with streams that are live, or not over and starting from an hour ago to 30
        // minutes ahead, or generated events still "pre" inside their run.
        ArrayList<Entry> checkable = new ArrayList<>();
        for (Entry entry : today) {
            if (entry.streams.isEmpty()) continue;
            if (!entry.game.live()) {
                if (entry.game.over() || entry.game.start - now >= 1800000L || entry.game.start - now <= -3600000L) {
                    // a generated event still inside its run
                    if (!entry.game.id.startsWith("ev:") || !"pre".equals(entry.game.state)) continue;
                    long runs = entry.runs;
                    if (runs <= 0L) continue;
                    if (entry.game.start > now || now >= entry.game.start + runs) continue;
                }
            }
            checkable.add(entry);
        }
        // Verification results, dead marks and failures expire by age; queue times use the uptime
        // clock.
        long sweptAt = System.currentTimeMillis();
        long okFor = Verifier.okFor();
        long deadFor = Control.tune("verifyDeadMs", 360000L, 60000L, 3600000L);
        Verifier.games.values().removeIf(result -> sweptAt - result.at >= okFor);
        Verifier.dead.values().removeIf(at -> sweptAt - at >= deadFor);
        Verifier.working.values().removeIf(at -> sweptAt - at >= okFor);
        Verifier.playerFailures.values().removeIf(at -> sweptAt - at >= deadFor);
        Verifier.deferred.values().removeIf(until -> until <= sweptAt);
        long uptime = SystemClock.uptimeMillis();
        Verifier.queuedAt.values().removeIf(at -> uptime - at >= okFor);
        Verifier.inputs.keySet().removeIf(id -> !known.containsKey(id));
        long revisedAt = SystemClock.uptimeMillis();
        synchronized (Verifier.evidenceLock) {
            Verifier.gameRevision.values().removeIf(at -> revisedAt - at[1] >= okFor);
            Verifier.streamRevision.keySet().removeIf(key -> !Verifier.working.containsKey(key)
                    && !Verifier.dead.containsKey(key));
        }
        if (Control.flag("verify")) {
            int queued = 0;
            for (Entry entry : checkable) {
                Verifier.observe(entry);
                String id = entry.game.id;
                // A game is queued only when due and not already queued; each queued game adds one
                // checkNext task.
                if (Verifier.due(id) && Verifier.queued.add(id)) {
                    Verifier.queuedAt.put(id, SystemClock.uptimeMillis());
                    Verifier.tell(id);
                    synchronized (Verifier.waiting) {
                        Verifier.waiting.add(id);
                        queued++;
                    }
                }
            }
            if (queued != 0) {
                Verifier.inTurn();
                for (int i = 0; i < queued; i++) Verifier.Checks.pool.execute(Verifier::checkNext);
            }
        }

        // One group's row: its games, how many are on and the next start.
        class Day {
            final Sports.Group g;
            final ArrayList<Entry> games = new ArrayList<>();
            int on;
            long next = Long.MAX_VALUE;

            Day(Sports.Group g) {
                this.g = g;
            }
        }

        ArrayList<Day> days = new ArrayList<>();
        JSONObject counts = new JSONObject();
        for (Sports.Group group : Sports.ALL) {
            if (!Prefs.shown(group.id)) continue;
            Day row = new Day(group);
            int count = 0;
            for (Entry entry : today) if (entry.game.group.equals(group.id)) count++;
            if (count > 0) Qr.put(counts, group.id, count);
            for (Entry entry : today) {
                // Games not over, or on a break.
                if (entry.game.group.equals(group.id) && (!entry.game.over() || "break".equals(entry.game.state))) {
                    row.games.add(entry);
                    if (entry.game.live() || "break".equals(entry.game.state)) row.on++;
                    else if (!entry.game.over()) row.next = Math.min(row.next, entry.game.start);
                }
            }
            if (!row.games.isEmpty()) {
                // Live games first, breaks after, then verified ones while listings are settled,
                // then by start.
                row.games.sort(Comparator.comparingInt((Entry e) -> e.game.live() ? 0 : 1)
                        .thenComparingInt(e -> "break".equals(e.game.state) ? 1 : 0)
                        .thenComparingInt(e -> e.game.over() ? 1 : 0)
                        .thenComparingInt(e -> listingsLoading || "ok".equals(Verifier.state(e.game.id)) ? 0 : 1)
                        .thenComparingLong(e -> e.game.start));
                days.add(row);
            }
        }
        // Groups with games on first, then with games to come, team groups, earliest next start,
        // and rank.
        days.sort(Comparator.comparingInt((Day row) -> row.on > 0 ? 0 : 1)
                .thenComparingInt(row -> row.next < Long.MAX_VALUE ? 0 : 1)
                .thenComparingInt(row -> row.g.teams ? 0 : 1)
                .thenComparingLong(row -> row.next)
                .thenComparingInt(row -> row.g.rank));
        JSONArray groups = new JSONArray();
        for (Day row : days) {
            JSONArray games = new JSONArray();
            // shaped reuses one JSON object per game across the live strip and the group rows, so
            // markHomeChecking changes both.
            for (Entry entry : row.games) games.put(shaped.computeIfAbsent(entry.game.id, id -> json(entry)));
            groups.put(Qr.of("id", row.g.id, "name", row.g.name, "sport", row.g.sport, "live", row.on,
                    "rank", row.g.rank, "games", games));
        }

        HashSet<String> pendingGroups = progress.pendingGroups;
        teamsPending = false;
        String scope = Schedule.day(0) + TimeZone.getDefault().getID() + follow.toString();
        // teamDays resets when the scope changes, the clock went back, or 15 minutes passed; a
        // same-scope reset keeps the old futures as teamDaysBefore.
        if (!scope.equals(teamDayScope) || now < teamDaysAt || now - teamDaysAt >= 900000L) {
            teamDaysBefore.clear();
            if (scope.equals(teamDayScope)) teamDaysBefore.putAll(teamDays);
            teamDays.clear();
            teamDayScope = scope;
            teamDaysAt = now;
        }
        JSONArray teams = new JSONArray();
        LinkedHashMap<String, JSONObject> pinned = new LinkedHashMap<>();
        int reads = 0;
        for (int i = 0; i < follow.length(); i++) {
            JSONObject team = follow.optJSONObject(i);
            if (team == null) continue;
            String group = team.optString("group");
            JSONObject next = null;
            for (Entry entry : today) {
                if (!entry.game.over() && plays(entry.game, team)) {
                    next = json(entry);
                    break;
                }
            }
            boolean waiting = false;
            // While the team's group board is pending, no days ahead are read and the team shows
            // as pending.
            for (String pending : pendingGroups) if (pending.equals(group) || Sports.sameClubs(pending, group)) waiting = true;
            if (next == null && waiting) teamsPending = true;
            if (next == null && !waiting) {
                ArrayList<Sports.Group> own = new ArrayList<>();
                for (Sports.Group candidate : Sports.ALL) {
                    if (candidate.scheduled() && Prefs.shown(candidate.id)
                            && (candidate.id.equals(group) || Sports.sameClubs(candidate.id, group))) own.add(candidate);
                }
                // The next six days; at most eight new board reads per build.
                boolean unsettled = false;
                // Looks up to six days ahead and stops at the first day with a game; at most eight
                // reads that aren't done yet start per build.
                for (int ahead = 1; ahead <= 6 && next == null; ahead++) {
                    String date = Schedule.day(ahead);
                    Schedule.Game best = null;
                    for (Sports.Group candidate : own) {
                        String key = candidate.id + "@" + date;
                        Future<ArrayList<Schedule.Game>> board = teamDays.get(key);
                        if (board == null && reads < 8) {
                            board = scoreboard(candidate, date);
                            teamDays.put(key, board);
                            if (!board.isDone()) reads++;
                        }
                        // A read not finished yet falls back to the previous round's future for
                        // the same key.
                        if (board == null || !board.isDone()) board = teamDaysBefore.get(key);
                        if (board != null && board.isDone()) {
                            try {
                                ArrayList<Schedule.Game> games = board.get();
                                // Empty or failed results are removed so they are read again next
                                // build.
                                if (games.isEmpty()) teamDays.remove(key);
                                for (Schedule.Game game : games) {
                                    if (game.over() || !plays(game, team)) continue;
                                    if (best == null || game.start < best.start) best = game;
                                }
                            } catch (Exception e) {
                                teamDays.remove(key);
                            }
                            continue;
                        }
                        unsettled = true;
                    }
                    // Once any board is unsettled, no later day is picked, so an earlier game on
                    // an unread board can't be skipped.
                    if (!unsettled && best != null) next = json(new Entry(best));
                }
                if (unsettled) teamsPending = true;
            }
            // Two followed teams in one game give one pinned entry.
            if (next != null) pinned.putIfAbsent(next.optString("id"), next);
        }
        ArrayList<JSONObject> nextGames = new ArrayList<>(pinned.values());
        // Finished games last, then by start.
        nextGames.sort(Comparator.comparingInt((JSONObject game) -> "post".equals(game.optString("state")) ? 1 : 0)
                .thenComparingLong(game -> game.optLong("start")));
        for (JSONObject game : nextGames) teams.put(game);

        JSONArray highlights;
        int revision;
        synchronized (HOME) {
            highlights = lastHighlights;
            revision = highlightsRev;
        }
        JSONObject home = Qr.of("live", live, "teams", teams, "groups", groups, "count", counts,
                "highlights", highlights, "highlightsRev", revision, "at", now, "day", Schedule.day(0),
                "zone", TimeZone.getDefault().getID(),
                "loading", progress.pending || teamsPending || listingsLoading,
                "schedulePending", progress.pending,
                "unread", progress.failed && today.isEmpty(),
                "teamsPending", teamsPending, "followedTeams", follow);
        // While anything is pending, games without listings show their stream state as unknown.
        if (listingsLoading || progress.pending) {
            markHomeChecking(live);
            markHomeChecking(teams);
            for (int i = 0; i < groups.length(); i++) markHomeChecking(groups.optJSONObject(i).optJSONArray("games"));
        }
        return home;
    }

    /**
     * Games without stream listings get a null count, inexact flag, and "checking" when in play or
     * on a break.
     */
    public static void markHomeChecking(JSONArray games) {
        for (int i = 0; games != null && i < games.length(); i++) {
            JSONObject game = games.optJSONObject(i);
            if (game == null || game.optBoolean("hasStreamListings")) continue;
            Qr.put(game, "streams", JSONObject.NULL);
            Qr.put(game, "streamsExact", Boolean.FALSE);
            if ("in".equals(game.optString("state")) || "break".equals(game.optString("state")))
                Qr.put(game, "ready", "checking");
        }
    }

    /**
     * Opens listings once; later calls return at once.
     */
    public static void modulesReady() {
        synchronized (HOME) {
            if (listingsAsked) return;
            listingsAsked = true;
        }
        work.execute(Catalog::openListings);
    }

    private static void openListings() {
        // Set before the first read, so stillLoading then depends on the reads in flight.
        listingsOpen = true;
        feeds(0L, false);
        homeChanged();
    }

    /**
     * True for a known game not over whose entry was built under an older listing revision.
     */
    public static boolean needsListingMatch(String gameId) {
        Entry hit = find(gameId);
        return hit != null && !hit.game.over() && hit.listingRevision != listingRevision.get();
    }

    /**
     * The team must be in the game's group or share its clubs, and be home or away.
     */
    public static boolean plays(Schedule.Game game, JSONObject team) {
        String id = team.optString("id");
        String group = team.optString("group");
        if (!game.group.equals(group) && !Sports.sameClubs(game.group, group)) return false;
        return game.home != null && id.equals(game.home.id) || game.away != null && id.equals(game.away.id);
    }

    /**
     * Fixed size with an unbounded queue; core threads time out after 30 idle seconds, so an idle
     * pool keeps no threads.
     */
    public static ThreadPoolExecutor pool(int threads, String name) {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), App.quiet(name));
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /**
     * "list:" sources are read from the playlist configured under that name; an unknown name gives
     * no feeds. Other sources read through Providers.read; both report to telemetry, which may ask
     * Control to act soon.
     */
    public static ArrayList<Candidate.Feed> read(String source) throws Exception {
        if (source.startsWith("list:")) {
            for (String[] playlist : Control.playlists()) {
                if (source.equals("list:" + playlist[0])) {
                    String url = playlist[1];
                    long started = System.currentTimeMillis();
                    ArrayList<Candidate.Feed> feeds;
                    try (HttpDiagnostics.Capture capture = new HttpDiagnostics.Capture()) {
                        try {
                            feeds = Providers.m3uText("extra", Http.page(url, null, 20000).body);
                            if (Telemetry.listing(source, feeds.size(), feeds.size(), capture.bytes,
                                    System.currentTimeMillis() - started, null)) Control.soon();
                        } catch (Exception e) {
                            if (Telemetry.listing(source, 0, 0, capture.bytes, System.currentTimeMillis() - started,
                                    e.getClass().getSimpleName() + ": " + e.getMessage())) Control.soon();
                            throw e;
                        }
                    }
                    return feeds;
                }
            }
            return new ArrayList<>();
        }
        long started = System.currentTimeMillis();
        ArrayList<Candidate.Feed> feeds;
        try (HttpDiagnostics.Capture capture = new HttpDiagnostics.Capture()) {
            try {
                feeds = Providers.read(source);
                int streams = 0;
                for (Candidate.Feed feed : feeds) streams += feed.streams.size();
                Telemetry.count((streams == 0 ? "source.empty." : "source.ok.") + source);
                if (Telemetry.listing(source, feeds.size(), streams, capture.bytes,
                        System.currentTimeMillis() - started, null)) Control.soon();
            } catch (Exception e) {
                Log.w("DalneviaSources", source + ": " + e);
                // a timeout while the screen is away is not the source's fault
                if (e instanceof SocketTimeoutException && Providers.screenAway) throw e;
                Telemetry.count("source.down." + source);
                if (Telemetry.listing(source, 0, 0, capture.bytes, System.currentTimeMillis() - started,
                        e.getClass().getSimpleName() + ": " + e.getMessage())) Control.soon();
                throw e;
            }
        }
        return feeds;
    }

    /**
     * Starts board reads for today, and yesterday before 06:00; once listings are open, starts due
     * listing reads and a highlights read at most every five minutes.
     */
    public static void refreshDue() {
        String today = Schedule.day(0);
        boolean early = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 6;
        for (Sports.Group group : Sports.ALL) {
            if (Prefs.shown(group.id) && (group.scheduled() || "mma".equals(group.id))) {
                scoreboard(group, today);
                if (early) scoreboard(group, Schedule.day(-1));
            }
        }
        if (!listingsOpen) return;
        feeds(0L, false);
        synchronized (HOME) {
            if (highlightsReading || highlightsAt != 0L && SystemClock.elapsedRealtime() - highlightsAt < 300000L)
                return;
            highlightsReading = true;
        }
        work.execute(Catalog::readHighlights);
    }

    /**
     * A failed or empty read keeps the previous highlights; the revision is the hash of the new
     * text.
     */
    private static void readHighlights() {
        JSONArray fresh = null;
        try {
            fresh = Highlights.read();
        } catch (Exception e) {
            Log.w("DalneviaCatalog", "highlights: " + e);
        }
        synchronized (HOME) {
            highlightsReading = false;
            highlightsAt = SystemClock.elapsedRealtime();
            if (fresh != null && fresh.length() != 0) {
                lastHighlights = fresh;
                highlightsRev = fresh.toString().hashCode();
            }
        }
        homeChanged();
    }

    /**
     * Shapes the entries and stores the result under its offset for scheduleNow.
     */
    public static JSONObject remember(int offset, ArrayList<Entry> entries) {
        JSONArray games = new JSONArray();
        for (Entry entry : entries) games.put(json(entry));
        JSONObject day = Qr.of("day", Schedule.day(offset), "games", games, "at", System.currentTimeMillis());
        schedules.put(offset, day);
        return day;
    }

    /** How long a show runs: a learned duration first, else a default for its group. */
    public static long runs(String group, List<String> titles) {
        // The first title that contains a learned show name wins; its minutes become milliseconds.
        // Example: key " big show 5 " with show "big show" at 150 gives 9000000 ms.
        for (String title : titles) {
            String key = " " + Text.key(title) + " ";
            JSONObject shows = Control.live.optJSONObject("shows");
            long learned = 0L;
            if (shows != null) {
                Iterator<String> names = shows.keys();
                while (names.hasNext()) {
                    String show = names.next();
                    // Only lowercase letters, digits and spaces, 2 to 40 characters, count as show
                    // names.
                    if (show.matches("[a-z0-9 ]{2,40}") && key.contains(" " + show + " ")) {
                        learned = Math.max(0L, shows.optLong(show)) * 60000L;
                        break;
                    }
                }
            }
            if (learned > 0L) return learned;
        }
        // Defaults: boxing 8 hours, mma 6 hours, wrestling by show, anything else 3 hours.
        switch (group) {
            case "boxing":
                return 28800000L;
            case "aew":
            case "wwe": {
                // A plain weekly show has its usual length; anything more is a special.
                boolean special = false;
                String weekly = null;
                // A title that is only a weekly name runs 2 h 15 min, or 3 hours for raw; any
                // extra telling word makes it a special of 3 h 30 min. Example: "raw" gives
                // 10800000, "raw tag special" gives 12600000.
                for (String title : titles) {
                    HashSet<String> words = telling(title);
                    words.removeAll(NOISE);
                    for (String show : WEEKLY) {
                        List<String> parts = Arrays.asList(show.split(" "));
                        if (!words.containsAll(parts)) continue;
                        words.removeAll(parts);
                        if (!words.isEmpty()) special = true;
                        weekly = show;
                        break;
                    }
                }
                if (weekly != null && !special) return !weekly.equals("raw") ? 8100000L : 10800000L;
                return 12600000L;
            }
            case "mma":
                return 21600000L;
            default:
                return 10800000L;
        }
    }

    /**
     * Same when both first parts are equal ignoring case and contain a digit.
     */
    public static boolean sameCard(String a, String b) {
        String left = Text.event(a)[0];
        String right = Text.event(b)[0];
        return left != null && right != null && left.equalsIgnoreCase(right) && left.matches(".*\\d.*");
    }

    /**
     * Two-sided titles match by key or by sides in either order. Otherwise at least half of the
     * smaller telling word set must be shared: {a,b,c} and {a,d} share 1 of min 2, so they match.
     * With an empty set, the keys must be equal.
     */
    public static boolean sameEvent(String a, String b) {
        String[] left = Text.sides(a);
        String[] right = Text.sides(b);
        if (left != null && right != null) {
            return eventKey(a).equals(eventKey(b)) || sameSide(left[0], right[0]) && sameSide(left[1], right[1])
                    || sameSide(left[0], right[1]) && sameSide(left[1], right[0]);
        }
        HashSet<String> leftWords = telling(a);
        HashSet<String> rightWords = telling(b);
        if (!leftWords.isEmpty() && !rightWords.isEmpty()) {
            int matching = 0;
            for (String word : leftWords) if (rightWords.contains(word)) matching++;
            return matching * 2 >= Math.min(leftWords.size(), rightWords.size()) && matching > 0;
        }
        return Text.key(a).equals(Text.key(b));
    }

    /**
     * Single names match when one telling word set contains the other, card-part words removed if
     * there is more than one word. Multi-name sides need the same count of two or more, each left
     * name matched to a different single right name; a single and a multi-name side never match.
     */
    public static boolean sameSide(String a, String b) {
        boolean pairA = PAIR.matcher(a).find();
        boolean pairB = PAIR.matcher(b).find();
        if (!pairA && !pairB) {
            HashSet<String> left = telling(a);
            HashSet<String> right = telling(b);
            if (left.size() > 1) left.removeIf(word -> PART.matcher(word).matches());
            if (right.size() > 1) right.removeIf(word -> PART.matcher(word).matches());
            return !left.isEmpty() && !right.isEmpty() && (right.containsAll(left) || left.containsAll(right));
        }
        if (pairA && pairB) {
            // a team of several names matches name by name
            String[] left = PAIR.split(a);
            String[] right = PAIR.split(b);
            if (left.length == right.length && left.length >= 2) {
                boolean[] used = new boolean[right.length];
                for (String name : left) {
                    int match = -1;
                    for (int i = 0; i < right.length && match < 0; i++) {
                        if (!used[i] && !PAIR.matcher(right[i]).find() && sameSide(name.trim(), right[i].trim()))
                            match = i;
                    }
                    if (match < 0) return false;
                    used[match] = true;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Skips a stale epoch, an unchanged hash, or a non-final answer within a minute of the last
     * save. A failed write leaves the saved state so the next build retries.
     */
    public static synchronized void saveHome(JSONObject home, int hash, long epoch, boolean now) {
        long at = System.currentTimeMillis();
        if (epoch != homeEpoch.get() || hash == savedHash || !now && within(savedAt, 60000L)) return;
        // The answer is written without highlights; they go to their own file only when their
        // revision changed.
        if (!Chip.write(new File(App.context.getCacheDir(), "home.json"), without(home).toString())) return;
        savedHash = hash;
        savedAt = at;
        JSONArray highlights = home.optJSONArray("highlights");
        int revision = home.optInt("highlightsRev");
        if (revision != savedRev && highlights != null
                && Chip.write(new File(App.context.getCacheDir(), "home-highlights.json"), highlights.toString())) {
            savedRev = revision;
        }
    }

    /** The home answer saved on disk, if it is from today and for the same followed teams. */
    public static JSONObject savedHome() {
        // Accepts a file at most six hours old whose time is no more than 5 s ahead, for today,
        // with the same followed teams; stale games are dropped and ready states kept only while
        // fresh.
        File file = new File(App.context.getCacheDir(), "home.json");
        long now = System.currentTimeMillis();
        if (file.exists() && now - file.lastModified() <= 21600000L) {
            try {
                JSONObject home = new JSONObject(Chip.read(file));
                long age = now - home.optLong("at");
                if (home.has("highlightsRev") && age >= -5000L && age <= 21600000L && today(home)) {
                    JSONArray followed = home.optJSONArray("followedTeams");
                    if (followed != null && followed.toString().equals(Prefs.teams().toString())) {
                        boolean fresh = age < Verifier.okFor();
                        Qr.put(home, "live", stillOn(home.optJSONArray("live"), now, fresh));
                        Qr.put(home, "teams", stillOn(home.optJSONArray("teams"), now, fresh));
                        JSONArray groups = new JSONArray();
                        JSONArray savedGroups = home.optJSONArray("groups");
                        for (int i = 0; savedGroups != null && i < savedGroups.length(); i++) {
                            JSONObject group = savedGroups.getJSONObject(i);
                            JSONArray games = stillOn(group.optJSONArray("games"), now, fresh);
                            if (games.length() != 0) {
                                Qr.put(group, "games", games);
                                groups.put(group);
                            }
                        }
                        Qr.put(home, "groups", groups);
                        JSONArray highlights;
                        try {
                            File savedHighlights = new File(App.context.getCacheDir(), "home-highlights.json");
                            highlights = savedHighlights.exists() ? new JSONArray(Chip.read(savedHighlights)) : null;
                        } catch (Exception e) {
                            highlights = null;
                        }
                        if (highlights == null) highlights = new JSONArray();
                        Qr.put(home, "highlights", highlights);
                        Qr.put(home, "highlightsRev", highlights.length() != 0 ? highlights.toString().hashCode() : 0);
                        // Marked saved and loading so the screen knows a fresh build follows.
                        Qr.put(home, "saved", Boolean.TRUE);
                        Qr.put(home, "loading", Boolean.TRUE);
                        return home;
                    }
                }
            } catch (Exception ignored) {
                // an unreadable save is no save
            }
        }
        return null;
    }

    /**
     * Today reuses the home build's entries for two minutes; otherwise a remembered day serves for
     * 2 minutes today or 30 minutes for other days, else null.
     */
    public static JSONObject scheduleNow(int offset) {
        ArrayList<Entry> day = homeDay;
        if (offset == 0 && day != null && Schedule.day(0).equals(homeDayName) && within(homeDayAt, 120000L))
            return remember(0, day);
        JSONObject remembered = schedules.get(offset);
        if (remembered != null && Schedule.day(offset).equals(remembered.optString("day")))
            return within(remembered.optLong("at"), (offset == 0 ? 2 : 30) * 60000L) ? remembered : null;
        return null;
    }

    /** The day's games of a group: the cache when it still stands, else one shared read. */
    public static Future<ArrayList<Schedule.Game>> scoreboard(Sports.Group group, String day) {
        // mma comes from its own schedule unless that is due; scheduled groups use the cache while
        // it still stands. Otherwise one read per group@day is shared through putIfAbsent, and
        // only the caller that inserted it runs it.
        ArrayList<Schedule.Game> games = null;
        if (group != null) {
            if ("mma".equals(group.id)) {
                if (!MmaSchedule.due()) games = MmaSchedule.games(day);
            } else if (group.scheduled()) {
                Schedule.Cached cached = Schedule.cache.get(group.path + "@" + day + Schedule.scoreboardQuery(group.path));
                if (cached != null && Schedule.stands(cached, group, day)) games = cached.games;
            }
        }
        if (games != null) return CompletableFuture.completedFuture(games);
        String key = group.id + "@" + day;
        // Catalog$1 kind 0 frees only this read's slot, never a newer read of the same key, and
        // tells the home when a board changed after it was built.
        @SuppressWarnings("unchecked")
        FutureTask<ArrayList<Schedule.Game>> read =
                new Catalog$1(() -> new ArrayList<>(Schedule.games(group, day)), key, 0);
        Future<ArrayList<Schedule.Game>> running = scoreboardReads.putIfAbsent(key, read);
        if (running != null) return running;
        scoreboardNet.execute(read);
        return read;
    }

    /**
     * Enabled providers and recipes, then every configured playlist.
     */
    public static ArrayList<String> sources() {
        ArrayList<String> all = new ArrayList<>();
        String[] providers = Providers.ALL;
        for (int i = 0; i < 28; i++) if (!Control.off(providers[i])) all.add(providers[i]);
        for (String recipe : Providers.recipes()) if (!Control.off(recipe)) all.add(recipe);
        for (String[] playlist : Control.playlists()) all.add("list:" + playlist[0]);
        return all;
    }

    /**
     * Reads seven days in parallel and waits up to 20 seconds for each in turn; days without games
     * are left out but keep their offset.
     */
    public static JSONObject sport(String id) {
        ArrayList<Future<ArrayList<Entry>>> days = new ArrayList<>();
        for (int offset = 0; offset < 7; offset++) {
            int ahead = offset;
            days.add(work.submit(() -> day(ahead, id, false, null)));
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < days.size(); i++) {
            JSONArray games = new JSONArray();
            try {
                ArrayList<Entry> entries = new ArrayList<>(days.get(i).get(20L, TimeUnit.SECONDS));
                entries.sort(Comparator.comparingInt((Entry e) -> e.game.over() ? 1 : 0)
                        .thenComparingLong(e -> e.game.start));
                for (Entry entry : entries) games.put(json(entry));
            } catch (Exception ignored) {
                // a day that doesn't answer in time is left out
            }
            if (games.length() > 0) out.put(Qr.of("offset", i, "day", Schedule.day(i), "games", games));
        }
        Sports.Group group = Sports.get(id);
        return Qr.of("id", id, "name", group == null ? "" : group.name, "sport", group == null ? "" : group.sport,
                "days", out);
    }

    /** The selection changed; whatever the screen showed before must not reappear. */
    public static synchronized void sportsChanged() {
        // The cached home files go, the save state resets, and the epoch bump makes any build in
        // flight discard its answer.
        new File(App.context.getCacheDir(), "home.json").delete();
        new File(App.context.getCacheDir(), "home-highlights.json").delete();
        savedRev = 0;
        savedHash = 0;
        homeEpoch.incrementAndGet();
        synchronized (HOME) {
            lastHome = null;
            lastHighlights = new JSONArray();
            highlightsRev = 0;
            highlightsAt = 0L;
            homeDirty = true;
        }
    }

    /** True while a selected source has no listing yet and is still being read. */
    public static boolean stillLoading() {
        // True until listings are opened; official sources don't hold the home in loading.
        if (!listingsOpen) return true;
        for (String name : sources()) {
            if (!listings.containsKey(name) && loading.containsKey(name)) {
                switch (name) {
                    case "officialyoutube":
                    case "hbcugo":
                    case "hudltv":
                    case "officialcombat":
                    case "meac":
                    case "swac":
                    case "necfrontrow":
                        continue;
                    default:
                        return true;
                }
            }
        }
        return false;
    }

    /** Saved games that can still be on; their ready state is kept only while it is fresh. */
    public static JSONArray stillOn(JSONArray games, long now, boolean fresh) {
        // Team games drop 4.5 hours after start for football and baseball, 3.5 hours for others;
        // event games are kept.
        JSONArray out = new JSONArray();
        for (int i = 0; games != null && i < games.length(); i++) {
            JSONObject game = games.optJSONObject(i);
            if (game == null) continue;
            Sports.Group group = Sports.get(game.optString("group"));
            if (group == null) continue;
            if (group.teams) {
                long lasts = "football".equals(group.sport) || "baseball".equals(group.sport) ? 16200000L : 12600000L;
                if (now > game.optLong("start") + lasts) continue;
            }
            if (!fresh) game.remove("ready");
            out.put(game);
        }
        return out;
    }

    /** The English streams of a game, best first. */
    public static ArrayList<Candidate> streams(String gameId, boolean refresh) {
        // Rebuilds today when the game is unknown or a refresh is asked. Kinds 17 to 20 expand
        // into streams, cached until their expiry, with one read per id and one 8 s deadline for
        // all; then English streams that suit the game are kept, ambiguous ones removed, and the
        // rest ranked.
        Entry hit = find(gameId);
        if (hit == null || refresh) {
            day(0, null, refresh, null);
            hit = find(gameId);
        }
        if (hit == null) return new ArrayList<>();

        ArrayList<Future<ArrayList<Candidate>>> pending = new ArrayList<>();
        ArrayList<Candidate> found = new ArrayList<>();
        for (Candidate candidate : hit.streams) {
            int kind = candidate.kind;
            if (kind != 20 && kind != 17 && kind != 18 && kind != 19) {
                found.add(candidate);
                continue;
            }
            // These kinds expand into streams; expansions are cached and read once at a time.
            String id = candidate.id();
            Callable<ArrayList<Candidate>> expand = () -> Brew.expand(candidate);
            Future<ArrayList<Candidate>> expansion;
            synchronized (expanded) {
                long clock = SystemClock.elapsedRealtime();
                expanded.entries.values().removeIf(entry -> clock >= entry.until);
                TvAppExpansions.Entry cached = expanded.entries.get(id);
                if (cached != null && !refresh) {
                    expansion = CompletableFuture.completedFuture(new ArrayList<>(cached.values));
                } else {
                    FutureTask<ArrayList<Candidate>> reading = expanded.reading.get(id);
                    if (reading == null) {
                        // The task is passed to its own load through a one-slot list filled right
                        // after it is created.
                        ArrayList<FutureTask<ArrayList<Candidate>>> self = new ArrayList<>(1);
                        reading = new FutureTask<>(() -> expanded.load(expand, id, self));
                        self.add(reading);
                        expanded.reading.put(id, reading);
                        try {
                            net.execute(reading);
                        } catch (RuntimeException e) {
                            expanded.reading.remove(id);
                            throw e;
                        }
                    }
                    expansion = reading;
                }
            }
            pending.add(expansion);
        }
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(8L);
        for (Future<ArrayList<Candidate>> expansion : pending) {
            try {
                addAll(found, expansion.get(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS));
            } catch (Exception ignored) {
                // an expansion that doesn't answer in time adds nothing
            }
        }
        ArrayList<Candidate> english = new ArrayList<>();
        for (Candidate candidate : found) if (candidate.lang.equals("en")) english.add(candidate);
        ArrayList<Candidate> streams = Broadcasts.forGame(hit.game, english);
        ArrayList<Schedule.Game> loaded = new ArrayList<>();
        String today = Schedule.day(0);
        for (Entry entry : known.values())
            if (Schedule.localDayOf(entry.game.start).equals(today)) loaded.add(entry.game);
        Schedule.Game game = hit.game;
        HashSet<String> ambiguous = ambiguousEventLinks(known.values(), System.currentTimeMillis());
        streams.removeIf(candidate -> candidate.channel
                ? !Broadcasts.unambiguous(game, Text.network(candidate.channelName), loaded)
                : ambiguous.contains(candidate.url));
        HashMap<Candidate, Double> scores = new HashMap<>();
        for (Candidate candidate : streams) {
            String provider = candidate.provider;
            int prior;
            switch (provider) {
                case "officialyoutube":
                case "hudltv":
                case "officialcombat":
                case "meac":
                case "swac":
                case "necfrontrow":
                    prior = 82;
                    break;
                case "hbcugo":
                case "live24":
                    prior = 62;
                    break;
                case "streamfree":
                    prior = 76;
                    break;
                case "streamgate":
                case "daddy":
                    prior = 60;
                    break;
                case "streamcenter":
                case "webcast":
                    prior = 58;
                    break;
                case "blossomz":
                case "roxie":
                case "cdnlive":
                    prior = 56;
                    break;
                case "futbolx":
                    prior = 40;
                    break;
                case "ppv":
                    prior = 80;
                    break;
                case "fawa":
                    prior = 25;
                    break;
                case "free":
                    prior = 52;
                    break;
                case "iptv":
                    prior = 44;
                    break;
                case "wide":
                    prior = 66;
                    break;
                case "tvapp":
                    prior = 74;
                    break;
                case "tvnow":
                    prior = 64;
                    break;
                default:
                    prior = 50;
                    break;
            }
            int configured = Control.source(provider).optInt("prior", prior);
            // The provider's health score moves the prior by (score - 0.6) * 50, rounded: 0.8 adds
            // 10.
            double score = Math.round((Health.sp.getFloat(provider + ".score", 0.6F) - 0.6F) * 50.0F) + configured;
            if (Boolean.TRUE.equals(candidate.hd)) score += 12.0;
            else if (Boolean.FALSE.equals(candidate.hd)) score -= 15.0;
            int height = Health.sp.getInt(provider + ".height", 0);
            if (height >= 1080) score += 6.0;
            else if (height > 0 && height < 700) score -= 8.0;
            // Viewers add log10(viewers + 1) * 3, at most 10: 999 viewers add 9.
            if (candidate.viewers > 0) score += Math.min(10.0, Math.log10(candidate.viewers + 1) * 3.0);
            if (candidate.channel) score -= 6.0;
            String id = candidate.id();
            if (id != null && Lang.UNSAID.containsKey(id)) score -= 100.0;
            if (candidate.alt() != null) score -= 400.0;
            if (Health.recentlyFailed(candidate)) {
                score -= 200.0;
            } else {
                // recent failures of the provider since it last started, at most three
                long clock = SystemClock.elapsedRealtime();
                Long started = Health.startedAt.get(provider);
                int failures = 0;
                for (Map.Entry<String, Long> failure : Health.failed.entrySet()) {
                    if (failure.getKey().startsWith(provider + "|") && clock - failure.getValue() < 600000L
                            && (started == null || failure.getValue() > started)) failures++;
                }
                // Each provider failure in the last ten minutes since it last started costs 20, at
                // most three.
                score -= Math.min(3, failures) * 20;
            }
            if (Verifier.works(candidate)) score += 60.0;
            else if (Verifier.dead(candidate)) score -= 150.0;
            scores.put(candidate, score);
        }
        // Highest score first; equal scores keep the forGame order.
        streams.sort((a, b) -> Double.compare(scores.get(b), scores.get(a)));
        return streams;
    }

    /** the words events actually differ by. */
    public static HashSet<String> telling(String title) {
        // Key words that are neither in SAME_WORDS nor all digits.
        HashSet<String> words = new HashSet<>();
        for (String word : Text.key(title).split(" ")) {
            if (word.isEmpty() || SAME_WORDS.contains(word)) continue;
            for (int i = 0; i < word.length(); i++) {
                if (!Character.isDigit(word.charAt(i))) {
                    words.add(word);
                    break;
                }
            }
        }
        return words;
    }

    /**
     * A home is today's when its day and zone match the current ones.
     */
    public static boolean today(JSONObject home) {
        return home != null && Schedule.day(0).equals(home.optString("day"))
                && TimeZone.getDefault().getID().equals(home.optString("zone"));
    }

    /** How long a source's listing stays fresh. */
    public static long ttl(String source) {
        // Per-source freshness; a configured ttl overrides it, with 30 seconds as the floor.
        long ttl;
        switch (source) {
            case "officialyoutube":
            case "hudltv":
            case "meac":
            case "swac":
            case "necfrontrow":
                ttl = Providers.metered(300000L);
                break;
            case "hbcugo":
                ttl = Providers.metered(1800000L);
                break;
            case "streamgate":
            case "daddy":
            case "cdnlive":
                ttl = 240000L;
                break;
            case "officialcombat":
                ttl = Providers.metered(600000L);
                break;
            case "streamcenter":
            case "clearstream":
            case "futbolx":
            case "webcast":
            case "gostreameast":
                ttl = 300000L;
                break;
            case "blossomz":
            case "free":
            case "iptv":
            case "wide":
                ttl = 21600000L;
                break;
            case "tvnow":
                ttl = 600000L;
                break;
            case "timstreams":
                ttl = 180000L;
                break;
            default:
                if (source.startsWith("list:")) ttl = 21600000L;
                else if (Providers.recipe(source) != null) ttl = 180000L;
                else ttl = 90000L;
                break;
        }
        return Math.max(30000L, Control.source(source).optLong("ttl", ttl));
    }

    /**
     * False for a time in the future.
     */
    public static boolean within(long at, long span) {
        long age = System.currentTimeMillis() - at;
        return age >= 0L && age < span;
    }

    /**
     * A shallow copy of the home without its highlights.
     */
    public static JSONObject without(JSONObject home) {
        JSONObject out = new JSONObject();
        Iterator<String> keys = home.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals("highlights")) Qr.put(out, key, home.opt(key));
        }
        return out;
    }

    /**
     * One game with its streams; at is its creation time, which coverage telemetry uses.
     */
    public static final class Entry {
        public final long at;
        public final Schedule.Game game;
        public long listingRevision;
        /**
         * Run length of a generated event; 0 for scoreboard games.
         */
        public long runs;
        public final ArrayList<Candidate> streams;

        /**
         * listingRevision starts at -1 so needsListingMatch reports it until day() stamps it.
         */
        public Entry(Schedule.Game game) {
            ArrayList arrayList = new ArrayList();
            this.streams = arrayList;
            this.at = System.currentTimeMillis();
            this.listingRevision = -1L;
            this.game = game;
        }
    }

    /**
     * Filled by day() during a home build: pending when any board missed the deadline or failed,
     * failed only on an ExecutionException, with the groups that are missing.
     */
    public static final class HomeProgress {
        public boolean failed;
        public boolean pending;
        public final HashSet<String> pendingGroups = new HashSet<>();

        public HomeProgress() {
        }
    }

    /// One event while we're still gathering events across sources. An event is created
    /// by its first feed and absorbs any later feed that looks like the same fixture, so a
    /// match seen on several listing sites stays a single row with several sources.
    /// [#game] turns it into a [Schedule.Game].
    public static final class Listed {
        public final String group;                       // sport group key
        public final long first;                         // when it was first seen, for the match window
        public boolean big;                              // a marquee fixture
        /**
         * day marks an event with a row on the target day; edge one with a row from another day.
         */
        public boolean day;
        public boolean edge;
        public final ArrayList<String> titles = new ArrayList<>(); // every spelling seen
        public final HashSet by = new HashSet<>();        // who reported it
        public final HashMap<Long, Integer> starts = new HashMap<>(); // 5-minute slot -> feeds reporting that time
        public long end, // when the latest finisher is due, which decides how long to run
                said; // the earliest start any source calls an airing, 0 if none does
        // the slots that live feeds claimed
        public final HashSet<Long> live = new HashSet<>();
        public final ArrayList<Candidate> streams = new ArrayList<>();
        /// a start fixed for this event; when set it wins over the vote
        public long held;

        public Listed(long firstSeen, String g) { group = g; first = firstSeen; }

        /// Fold a feed in. `together` decides whether its claimed time may help choose the
        /// row's time.
        public final void add(Candidate.Feed f, boolean together) {
            titles.add(f.title);
            by.add(f.provider);
            if (together) {
                if (f.start > 0) {
                    // Starts vote in five-minute slots: 19:07:30 counts for 19:05.
                    var slot = f.start / 300_000L * 300_000L;
                    starts.merge(slot, 1, Integer::sum);
                    if (f.live) live.add(slot);
                }
            }
            if (f.live && f.start > 0)
                if (said == 0 || f.start < said) said = f.start;
            var text = ((f.category == null ? "" : f.category) + " " + (f.title == null ? "" : f.title))
                    .toLowerCase(Locale.US);
            var major = switch (group) {
                // Tennis is big when the category or title matches a major.
                case "tennis" -> Sports.MAJOR_TENNIS.matcher(text).find();
                // wrestling shows are all one card, so any of it makes the event big
                case "wwe", "aew" -> true;
                default -> false;
            };
            if (major) big = true;
            end = Math.max(end, f.end);
            Catalog.addAll(streams, f.streams);
        }

        /// Finalize one event into a game. `takenIds` collects the ids dealt so far; an id
        /// already stored for one of the titles is reused when it is free, unless it sits in
        /// `reserved` and is not this event's own made id.
        public final Schedule.Game game(long now, HashSet<String> takenIds, HashSet<String> reserved) {
            var start = start(now);
            var day = Schedule.localDayOf(start);
            // one key per spelling, so whichever spelling a source reports later finds the id
            var keys = new ArrayList<String>();
            for (var t : titles) keys.add(group + "|" + Catalog.eventKey(t) + "|" + day);
            var base = madeId(start);
            var made = base;
            String shared = null;
            // An id already stored for a spelling is reused unless taken, or reserved for another
            // event. Example: a stored id equal to this event's made id is always reused when
            // free.
            for (var k : keys) {
                var prior = (String) Catalog.eventIds.get(k);
                if (prior == null || takenIds.contains(prior)) continue;
                if (prior.equals(base) || !reserved.contains(prior)) { shared = prior; break; }
            }
            if (shared != null) made = shared;
            takenIds.add(made);
            // putIfAbsent keeps the first id stored for a key.
            for (var k : keys) Catalog.eventIds.putIfAbsent(k, made);
            var g = new Schedule.Game();
            g.id = made;
            g.group = group;
            // a fight night takes the title that names a corroborated match-up, preferably
            // with an event number and not only a part of the card; other groups keep the
            // first spelling heard
            var pick = titles.get(0);
            if (Catalog.fight(group))
                for (int t = 0, top = Integer.MIN_VALUE; t < titles.size(); t++) {
                    var c = titles.get(t);
                    var split = Text.event(c);
                    var bouty = Text.sides(split[1]) != null;
                    var corroborated = 0;
                    if (bouty)
                        for (var other = 0; other < titles.size(); other++)
                            if (other != t && Catalog.sameEvent(c, titles.get(other))) corroborated += 2;
                    // Example: a matchup confirmed by one other title scores 2 + 2, plus 3 for a
                    // numbered first part, 7; a numbered part-of-card title scores 3 - 6 = -3.
                    var score = (bouty ? 2 + corroborated : 0)                                                  // a match-up
                            + (split[0] != null && split[0].matches(".*\\d.*") ? 3 : 0)                          // a fight night number
                            - (Catalog.PART.matcher(split[1]).matches() ? 6 : 0);                                // only a part of the card
                    if (score > top) { top = score; pick = c; }
                }
            var parts = Text.event(pick);
            // The first part names the league; without one, the group's name.
            g.league = parts[0] != null ? parts[0] : Sports.get(group).name;
            g.title = parts[1];
            g.shortTitle = parts[1];
            g.start = start;
            // on air once its start has passed and either a source has called it live by
            // now or some plain, non-channel stream works
            if (start <= now && ((said > 0 && said <= now)
                    || streams.stream().anyMatch(c -> !c.channel && c.channelName == null && Verifier.works(c))))
                Catalog.onAir.put(made, now);
            var l = (Long) Catalog.onAir.get(made);
            // an airing last confirmed half an hour ago or more no longer counts
            g.state = start <= now && l != null && now - l < 30 * 60_000L ? "in" : "pre";
            g.detail = "";
            var net = g.local;
            // Stream labels that name a network become the game's local networks.
            for (var c : streams) {
                var label = c.channelName != null ? c.channelName : c.label;
                if (label == null || label.isEmpty()) continue;
                // only broadcasters count
                if (Text.network(label) != null && !net.contains(label)) net.add(label);
            }
            return g;
        }

        /// A day-stable id built from the least event key among the titles, so two titles
        /// naming one fixture can't mint two ids.
        public final String madeId(long start) {
            // Example: group, least key and local day joined by "|" are hashed and written in hex
            // after "ev:".
            String least = null;
            for (var t : titles) { var k = Catalog.eventKey(t); if (least == null || k.compareTo(least) < 0) least = k; }
            return "ev:" + Integer.toHexString((group + "|" + least + "|" + Schedule.localDayOf(start)).hashCode());
        }

        /// How long the event runs: the sport's usual length, or for a fight card the time
        /// left to its latest announced end when that is longer, at most twelve hours.
        public final long runs(long now) {
            // Example for a fight with a 6 hour base: an end 8 hours away gives 8 hours, 15 hours
            // away gives 12.
            var out = titles;
            var due = end > 0 ? end - now : 0;
            var base = Catalog.runs(group, out);
            return Catalog.fight(group) && due > base ? Math.min(due, 12 * 3_600_000L) : base;
        }

        /// Whether this other feed looks like the same fixture: same group, a start within
        /// four hours of the first sighting (twelve when `loose`), and some title pair that
        /// names the same event, or for fights the same card. Tennis never pairs a
        /// match-up with a title that names no sides.
        public final boolean same(String g, String t, long start, boolean loose) {
            // The window counts from the event's first sighting.
            if (group.equals(g) && Math.abs(start - first) <= (loose ? 12 : 4) * 3_600_000L) {
                for (var a : titles) {
                    if ("tennis".equals(g) && (Text.sides(a) == null) != (Text.sides(t) == null)) continue;
                    if (Catalog.sameEvent(a, t) || Catalog.fight(g) && Catalog.sameCard(a, t)) return true;
                }
            }
            return false;
        }

        /// The event's start: a held start if there is one, else the slot most feeds report
        /// (the later one on a tie), or `now` when none does.
        public final long start(long now) {
            // vote starts at 0, so any voted slot beats now. Example: 19:00 with 2 votes, 20:00
            // with 2, 18:00 with 1 gives 20:00.
            if (held > 0) return held;
            var vote = 0;
            var start = now;
            for (var e : starts.entrySet())
                if (e.getValue() > vote || e.getValue() == vote && e.getKey() > start) {
                    vote = e.getValue(); start = e.getKey();
                }
            // a fight card takes the latest equally voted live slot from an earlier day,
            // then the earliest live slot already passed on the chosen day
            if (Catalog.fight(group)) {
                var day = Schedule.localDayOf(start);
                var latest = 0L;
                for (var e : starts.entrySet())
                    if (e.getValue() == vote && e.getKey() <= now && live.contains(e.getKey())
                            && Schedule.localDayOf(e.getKey()).compareTo(day) < 0)
                        latest = Math.max(latest, e.getKey());
                if (latest > 0) start = latest;
                for (long s : live)
                    if (s <= now && s < start && Schedule.localDayOf(s).equals(Schedule.localDayOf(start))) start = s;
            }
            return start;
        }
    }

    /// One source's listing from a rebuild: its feeds, when to read it again, and how many
    /// rebuilds in a row it failed.
    public static final class Listing {
        /**
         * at is the listing time kept across failures; feeds the last good feeds.
         */
        public final long at;
        public final List<Candidate.Feed> feeds;
        /// When to read this source again.
        public final long retryAt;
        /// How many rebuilds in a row that never gave a feed.
        public final int coldFailures;
        /// A hash of the feeds' titles, categories, times, live flags and stream URLs.
        public final int contents;

        /**
         * contents hashes each feed's fields and stream urls in order, so a change in order
         * changes it too.
         */
        public Listing(long at, List<Candidate.Feed> feeds, long retryAt, int coldFailures) {
            this.at = at;
            this.feeds = feeds;
            this.retryAt = retryAt;
            this.coldFailures = coldFailures;
            var h = 1;
            for (var f : feeds) {
                h = 31 * h + Objects.hash(f.title, f.category, f.start, f.end, f.live);
                for (Candidate c : f.streams) h = 31 * h + c.url.hashCode();
            }
            contents = h;
        }
    }
}
