package app.dalnevia.sports;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/// One event while we're still gathering events across sources. An event is created
/// by its first feed and absorbs any later feed that looks like the same fixture, so a
/// match seen on several listing sites stays a single row with several sources.
/// [#game] turns it into a [Schedule$Game].
public final class Catalog$Listed {
    /**
     * Sport group key; `add` and `same` compare it against literal groups such as "tennis", "wwe"
     * and "aew".
     */
    public final String group;                       // sport group key
    public final long first;                         // when it was first seen, for the match window
    public boolean big;                              // a marquee fixture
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

    public Catalog$Listed(long firstSeen, String g) { group = g; first = firstSeen; }

    /// Fold a feed in. `together` decides whether its claimed time may help choose the
    /// row's time.
    public final void add(Candidate$Feed f, boolean together) {
        titles.add(f.title);
        by.add(f.provider);
        // When `together` is false the feed still adds its title, provider, live start, end and
        // streams, but its time gets no vote.
        if (together) {
            if (f.start > 0) {
                // Rounds down to a 5-minute slot, so 12:07:30 and 12:09:59 vote for 12:05:00,
                // while 12:04:59 votes for 12:00:00.
                var slot = f.start / 300_000L * 300_000L;
                starts.merge(slot, 1, Integer::sum);
                if (f.live) live.add(slot);
            }
        }
        // This ignores `together`, so a live claim can still set the earliest airing when its time
        // gets no vote.
        if (f.live && f.start > 0)
            if (said == 0 || f.start < said) said = f.start;
        // A null category or title becomes empty, so the text still reads as one string.
        var text = ((f.category == null ? "" : f.category) + " " + (f.title == null ? "" : f.title))
                .toLowerCase(Locale.US);
        var major = switch (group) {
            case "tennis" -> Sports.MAJOR_TENNIS.matcher(text).find();
            // wrestling shows are all one card, so any of it makes the event big
            case "wwe", "aew" -> true;
            default -> false;
        };
        if (major) big = true;
        // Stays 0 until some feed reports a positive end.
        end = Math.max(end, f.end);
        Catalog.addAll(streams, f.streams);
    }

    /// Finalize one event into a game. `takenIds` collects the ids dealt so far; an id
    /// already stored for one of the titles is reused when it is free, unless it sits in
    /// `reserved` and is not this event's own made id.
    public final Schedule$Game game(long now, HashSet<String> takenIds, HashSet<String> reserved) {
        var start = start(now);
        var day = Schedule.localDayOf(start);
        // one key per spelling, so whichever spelling a source reports later finds the id
        var keys = new ArrayList<String>();
        for (var t : titles) keys.add(group + "|" + Catalog.eventKey(t) + "|" + day);
        var base = madeId(start);
        var made = base;
        String shared = null;
        for (var k : keys) {
            var prior = (String) Catalog.eventIds.get(k);
            // An id already dealt in this rebuild is skipped, so two events never get the same id.
            if (prior == null || takenIds.contains(prior)) continue;
            // A reserved id is reused only when it equals this event's own made id.
            if (prior.equals(base) || !reserved.contains(prior)) { shared = prior; break; }
        }
        if (shared != null) made = shared;
        takenIds.add(made);
        // Keys that already hold an id keep it, so the first mapping wins.
        for (var k : keys) Catalog.eventIds.putIfAbsent(k, made);
        var g = new Schedule$Game();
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
                // A match-up that one other title also names, with a numbered event, scores 2+2+3
                // = 7; a part of the card loses 6.
                var score = (bouty ? 2 + corroborated : 0)                                                  // a match-up
                        + (split[0] != null && split[0].matches(".*\\d.*") ? 3 : 0)                          // a fight night number
                        - (Catalog.PART.matcher(split[1]).matches() ? 6 : 0);                                // only a part of the card
                if (score > top) { top = score; pick = c; }
            }
        var parts = Text.event(pick);
        g.league = parts[0] != null ? parts[0] : Sports.get(group).name;
        g.title = parts[1];
        g.shortTitle = parts[1];
        g.start = start;
        // on air once its start has passed and either a source has called it live by
        // now or some plain, non-channel stream works
        if (start <= now && ((said > 0 && said <= now)
                || streams.stream().anyMatch(c -> !c.channel && c.channelName == null && Verifier.works(c))))
            Catalog.onAir.put(made, now);
        // Holds the last time this id was confirmed on air, which may be from an earlier rebuild.
        var l = (Long) Catalog.onAir.get(made);
        // an airing last confirmed half an hour ago or more no longer counts
        g.state = start <= now && l != null && now - l < 30 * 60_000L ? "in" : "pre";
        g.detail = "";
        // Broadcasters go straight into the game's own `local` list, with no duplicates.
        var net = g.local;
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
        String least = null;
        // Taking the least key makes the id independent of the order in which titles arrived.
        for (var t : titles) { var k = Catalog.eventKey(t); if (least == null || k.compareTo(least) < 0) least = k; }
        return "ev:" + Integer.toHexString((group + "|" + least + "|" + Schedule.localDayOf(start)).hashCode());
    }

    /// How long the event runs: the sport's usual length, or for a fight card the time
    /// left to its latest announced end when that is longer, at most twelve hours.
    public final long runs(long now) {
        var out = titles;
        // This is 0 with no end, and negative once the end has passed; either way the usual length
        // wins.
        var due = end > 0 ? end - now : 0;
        var base = Catalog.runs(group, out);
        // With a 3-hour usual length, an end 5 hours away gives 5 hours and one 15 hours away
        // gives 12.
        return Catalog.fight(group) && due > base ? Math.min(due, 12 * 3_600_000L) : base;
    }

    /// Whether this other feed looks like the same fixture: same group, a start within
    /// four hours of the first sighting (twelve when `loose`), and some title pair that
    /// names the same event, or for fights the same card. Tennis never pairs a
    /// match-up with a title that names no sides.
    public final boolean same(String g, String t, long start, boolean loose) {
        // The window is measured from the first sighting, not from the voted start.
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
            // Only live slots already passed and on the chosen local day can pull the start
            // earlier.
            for (long s : live)
                if (s <= now && s < start && Schedule.localDayOf(s).equals(Schedule.localDayOf(start))) start = s;
        }
        return start;
    }
}
