/*
 * Finds fight telecasts that are live right now on YouTube from a fixed set of channels, and turns
 * each one into a feed with a single stream. fetch gathers id hints from a remote control list, or
 * from one fixed channel's live uploads when that list fails. It screens each hint with
 * fightTitle, then sends the survivors to read, which loads the watch page and checks its player
 * fields, country availability, start time and, for the fixed channel, its description. Verdicts
 * are kept in the shared audits store so later calls can reuse them. feed builds each result,
 * keyed by a string made with normalize.
 */
package app.dalnevia.sports;

import android.os.SystemClock;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owner-uploaded fight telecasts on YouTube.
 *
 * Each candidate comes from a small owner allowlist and must pass YouTube's own
 * live/watchability fields, a strict title grammar and an eleven-character
 * YouTube identifier.
 */
public abstract class OfficialCombat {
    // A fighter name: a letter, then up to 59 letters, spaces, periods,
    // apostrophes or hyphens.
    private static final String NAME = "[A-Za-zÀ-ÖØ-öø-ÿ][A-Za-zÀ-ÖØ-öø-ÿ .'’-]{0,59}";
    /**
     * Whole-title grammar for the fixed channel: an optional red-dot prefix, an event number from
     * 1 to 9999 with no leading zero, then two names; the groups hold the number and the two
     * fighters, and pair reads the last two.
     */
    public static final Pattern CARD =
            Pattern.compile("^(?:🔴 )?\\[Live in HD\\] ONE Friday Fights ([1-9][0-9]{0,3}): ("
                    + NAME + ") vs\\. (" + NAME + ")$");
    /**
     * Any of these words, found case-insensitively at word boundaries anywhere in the title,
     * fighter names included, rejects a fixed-channel title even when CARD matches.
     */
    public static final Pattern OTHER =
            Pattern.compile("(?i)\\b(?:highlights?|replays?|rewind|rerun|encore|classics?|"
                    + "compilation|preview|countdown|press|conference|interviews?|weigh|"
                    + "hydration|prelims?|preliminary|undercard|post|watch|reaction|first|"
                    + "free bouts?|first fights?|Spanish|Thai commentary|French|Japanese|"
                    + "Portuguese|Indonesia|Español)\\b");
    /**
     * The word list for every other allowed channel; one hit rejects the title even when that
     * owner's pattern is found.
     */
    public static final Pattern TALK = Pattern.compile(
            "(?i)\\b(?:highlights?|replays?|rewind|rerun|encore|classics?|compilation|press|conference|"
                    + "interviews?|weigh|reaction|watch[- ]?along|Spanish|Hindi|Serbian|French|"
                    + "Russian|Arabic|Thai|Japanese|Portuguese|Indonesia|Español)\\b");
    // The description's bout list, one "Fighter vs. Fighter" line per bout
    // under a discipline label ("Muay Thai", "MMA", ...). Compared against
    // the title bout to verify the description describes the same card.
    public static final Pattern BOUT = Pattern.compile(
            "(?im)^[a-z -]{1,40}(?:Muay Thai|Kickboxing|MMA|Submission Grappling)[ \\t]*\\r?\\n("
                    + NAME + ") vs\\. (" + NAME + ")[ \\t]*\\r?$");
    /**
     * Rejects the fixed channel's description on replay wording, on a non-English audio or
     * commentary note, or on a full- or main-card mention followed within 45 characters of the
     * same sentence by a pay-per-view or members-only marker.
     */
    public static final Pattern RESTRICTED = Pattern.compile(
            "(?i)\\b(?:replay(?:s)?|rebroadcast|rerun|watch[- ]?along|"
                    + "(?:thai|japanese|spanish|french|portuguese|indonesian|russian)[- ](?:language|audio|commentary)|"
                    + "(?:audio|commentary) (?:in |language: ?)(?:thai|japanese|spanish|french|portuguese|indonesian|russian)|"
                    + "(?:full (?:card|show|event)|main card)[^.!?\\r\\n]{0,45}(?:PPV|"
                    + "pay[- ]per[- ]view|members[- ]only))\\b");
    /**
     * Callers use matches(), so an id must be exactly eleven of these characters; longer or
     * shorter ids fail.
     */
    public static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{11}");
    /**
     * fetch calls refused and passed on this store before reading a page, and records each
     * completed read with note.
     */
    public static final SyncCore.House audits = new SyncCore.House(300000L);

    /**
     * One allowed channel. A pattern with two groups yields fighter names and one with a single
     * group yields an event name; an empty label marks the stream as a plain live broadcast.
     */
    private static final class Owner {
        final String channelId, category, label;
        final Pattern pattern;
        Owner(String channelId, String category, String pattern, String label) {
            this.channelId = channelId; this.category = category;
            this.pattern = Pattern.compile(pattern); this.label = label;
        }
    }

    // Allowed channels: channel id, sport category, title pattern and label.
    public static final Owner[] OWNERS = new Owner[] {
            new Owner("UCurvRE5fGcdUgCYWgh-BDsg", "boxing", "^(.+?) VS\\.? (.+?) PRELIMS LIVESTREAM$", "Free Prelims"),
            new Owner("UCWXYAGB9SadlL6p5Bb66wWw", "boxing", "^(?:FIRST ON PRIME: )?(.+?) vs\\.? (.+?) PRELIMS LIVE ?STREAM$", "Free Prelims"),
            new Owner("UC7LReVje9aPB4B6XAsXX8WQ", "boxing", "^(.+?) Vs (.+?) Prelims \\| \\d+ Live Fights? \\| Matchroom Boxing$", "Free Prelims"),
            new Owner("UCbzRzJNHx7ZLlJML9BjZQVQ", "boxing", "^(.+?) vs (.+?) \\| (?:UNDERCARD LIVE STREAM|LIVE UNDERCARD)$", "Free Prelims"),
            new Owner("UC518BHmSjZ2R1UanxO9nHmg", "boxing", "^Golden Boy Fight Night.*\\| (.+?) vs\\.? (.+?)(?: Preliminary Bouts)?$", "Free Prelims"),
            new Owner("UCP3MOjimNiqqkhBcuXzO0RA", "boxing", "^LIVE Prelims \\| (.+?) vs (.+?) \\| .+$", "Free Prelims"),
            new Owner("UC8ybHJltwhtpk0cFKU4G8kQ", "boxing", "^(.+?) vs (.+?) \\| (?:FREE PRELIM FIGHTS|PRELIMS)$", "Free Prelims"),
            new Owner("UCDncyGaGt5KumYowsnYUXKg", "boxing", "^Pre-Show and first preliminary match: (Zuffa Boxing \\d+)$", "Free Prelims"),
            new Owner("UCgKoiUinex5G_p7s8kTrU1Q", "boxing", "^(.+?) vs\\.? (.+?) \\| UNDERCARD$", "Free Prelims"),
            // The trailing " - ..." part is dropped from the name.
            new Owner("UCMn7EO8LD7BrDQHmjCdpi7w", "boxing", "^(Boxing ?Insider.* Live From .+?)(?: - .+)?$", ""),
            new Owner("UCEeMsInLdrUbIkbEcNm7g-A", "mma", "^Countdown to (BKFC .+?) and FREE LIVE FIGHTS!$", "Free Fights"),
            new Owner("UCrx0XRJeIhstGD8H60kLYYA", "mma", "^((?:KARATE COMBAT|KC) ?\\d+)\\b.*\\b(?:LIVE|FULL EVENT)\\b", ""),
            new Owner("UCPrONRG9hO1f-OrxW-WH-xg", "mma", "^(20\\d\\d (?:PFL )?(?:Africa|MENA).*?) \\| Full Event$", ""),
            new Owner("UCX5jqLi06mE3M3L_lAdj-eQ", "mma", "^(Power Slap \\d+)\\b.*\\bLIVE\\b", ""),
            new Owner("UCFhFc55-s4Ct3t79SCN-I4Q", "mma", "^(Tuff-N-Uff \\d+)\\b.*\\b(?:Live|Prelims)\\b", ""),
            new Owner("UChf4Cxi6k_fvf2Lvo71Degg", "mma", "^(UAE Warriors \\d+) Preliminary Fights \\| Live Stream$", "Free Prelims") };

    public static ArrayList<Candidate.Feed> fetch() throws IOException {
        // One 18-second budget on the monotonic clock, shared by every page read through
        // Official.left.
        long deadline = SystemClock.elapsedRealtime() + 18000L;
        ArrayList<Candidate.Feed> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        ArrayList<String[]> live = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(Http.get(
                    Control.url("officialcombat", "https://sports-control.example/control/sports/official-fights.php")));
            // A list whose at stamp is more than two hours older than now throws, and the catch
            // below then treats it like an unreachable list.
            if (now - root.getLong("at") > 2L * 60L * 60L * 1000L)
                throw new IOException("Official fights list is out of date");
            JSONArray items = root.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null || !ID.matcher(item.optString("id")).matches()) continue;
                long start = item.optLong("start");
                // Keeps items flagged live, or items starting less than ten minutes ahead and
                // under six hours ago; a start five minutes away gives start - now = 300000 <
                // 600000, so it is kept. A missing start reads as 0, leaving only the live flag.
                if (item.optBoolean("live") || (start > 0
                        && start - now < 10L * 60L * 1000L
                        && now - start < 6 * 60L * 60L * 1000L))
                    live.add(new String[] {item.optString("id"),
                            item.optString("channel"), item.optString("title")});
            }
        } catch (Exception e) {
            // The control list is unavailable: fall back to ONE's live uploads.
            for (Map.Entry<String, String> e0 : Chip.live("UCiormkBf3jm6mfb7k0yPbKA").entrySet()) {
                live.add(new String[] {e0.getKey(), "UCiormkBf3jm6mfb7k0yPbKA", e0.getValue()});
            }
        }
        // Caps fresh page loads at four per call; cached passes don't count, so more than four
        // feeds can come back.
        int reads = 0;
        for (String[] hint : live) {
            String id = hint[0];
            long now0 = System.currentTimeMillis();
            // The title check runs before the cache, so hints with an unknown channel or a wrong
            // title cost nothing, and recently refused ids are skipped without a read.
            if (!fightTitle(hint[1], hint[2]) || audits.refused(now0, id)) continue;
            Candidate.Feed cached = audits.passed(now0, id);
            if (cached != null) out.add(cached);
            if (cached == null && reads < 4) {
                reads++;
                // A read that throws is never noted, so the id stays uncached and can be tried
                // again on a later call, yet its slot in reads is used up.
                try {
                    Candidate.Feed feed = read(id, now0, Official.left(deadline));
                    // A null result is noted too, so the store also records rejections.
                    audits.note(id, feed, now0);
                    if (feed != null) out.add(feed);
                } catch (Exception ignored) { }
            }
        }
        return out;
    }

    public static boolean fightTitle(String channel, String title) {
        // The fixed channel needs the whole title to match CARD; other channels only need their
        // pattern found somewhere, and they use TALK instead of OTHER.
        if ("UCiormkBf3jm6mfb7k0yPbKA".equals(channel)) return CARD.matcher(title).matches() && !OTHER.matcher(title).find();
        Owner owner = null;
        // The loop keeps the last match, so a duplicated channel id would use its later entry.
        for (Owner owner0 : OWNERS) if (owner0.channelId.equals(channel)) owner = owner0;
        return owner != null && owner.pattern.matcher(title).find() && !TALK.matcher(title).find();
    }

    /**
     * Returns null when any check fails, and throws only when the fetch or the parse fails.
     */
    public static Candidate.Feed read(String id, long now, int budget)
            throws IOException, JSONException {
        final String url = "https://www.youtube.com/watch?v=" + id;
        JSONObject initial = OfficialYouTube.object(Http.page(url, null, budget).body);
        JSONObject video = initial.optJSONObject("videoDetails");
        JSONObject status = initial.optJSONObject("playabilityStatus");
        JSONObject microformat = initial.optJSONObject("microformat");
        JSONObject format = microformat == null ? null
                : microformat.optJSONObject("playerMicroformatRenderer");
        JSONObject broadcast = format == null ? null : format.optJSONObject("liveBroadcastDetails");
        // The requested id must equal the page's own videoId, so a page that serves some other
        // video yields null.
        if (id == null || !ID.matcher(id).matches() || video == null || status == null
                || broadcast == null || !"OK".equals(status.optString("status"))
                || !id.equals(video.optString("videoId"))) return null;
        String channel = video.optString("channelId"), category = format.optString("category");
        Owner owner = null;
        for (Owner owner0 : OWNERS) if (owner0.channelId.equals(channel)) owner = owner0;
        boolean launcher = "UCiormkBf3jm6mfb7k0yPbKA".equals(channel);
        // The category must be Sports, or Entertainment for allowlisted channels other than the
        // fixed one. Paid, unlisted, private, upcoming, non-live or ended videos (endTimestamp
        // present) fail, as does any declared audio language that isn't English.
        if ((!launcher && owner == null || !channel.equals(format.optString("externalChannelId")))
                || !id.equals(format.optString("externalVideoId"))
                || (!"Sports".equals(category) && (launcher || !"Entertainment".equals(category)))
                || format.optBoolean("isUnlisted") || format.optBoolean("hasYpcMetadata")
                || video.optBoolean("isPrivate") || video.optBoolean("isUpcoming")
                || !englishWhenDeclared(video.optString("defaultAudioLanguage"))
                || !englishWhenDeclared(format.optString("defaultAudioLanguage"))
                || !video.optBoolean("isLiveContent")
                || !broadcast.optBoolean("isLiveNow") || broadcast.has("endTimestamp"))
            return null;
        // Only streams available in the US are accepted.
        JSONArray countries = format.optJSONArray("availableCountries");
        // With no country list, us stays false and the page is rejected.
        boolean us = false;
        for (int i = 0; countries != null && i < countries.length(); i++)
            us |= "US".equals(countries.optString(i));
        if (!us) return null;
        String title = video.optString("title");
        long starts = Official.time(broadcast.optString("startTimestamp"), "yyyy-MM-dd'T'HH:mm:ssXXX", null);
        // The title is checked again from the page, since the hint's title can differ. The
        // broadcast must already have begun and be at most six hours old: one that started at
        // 21:00 passes until 03:00.
        if (!fightTitle(channel, title) || starts == 0
                || starts > now || now - starts > 6L * 60L * 60L * 1000L) return null;
        String label;
        if (launcher) {
            // ONE's description must name this event and list the title bout
            // first, followed by a different bout.
            String description = video.optString("shortDescription");
            Matcher head = CARD.matcher(title);
            if (!head.matches()) return null;
            String number = head.group(1), a = head.group(2), b = head.group(3);
            String event = "ONE Friday Fights " + number;
            // Ties the description to this event number: number 12 needs the event name ending in
            // 12 followed by " live from", which a description naming event 123 doesn't contain.
            if (!description.contains(event + " live from")
                    || !description.toLowerCase(Locale.US).contains("full card below")
                    || RESTRICTED.matcher(description).find()) return null;
            Matcher bouts = BOUT.matcher(description);
            String expected = pair(head);
            // The first BOUT line must equal the title pair after normalize, and a second BOUT
            // line must exist and differ, so a description listing only the main event fails;
            // accents and punctuation don't affect the comparison.
            if (!bouts.find() || !expected.equals(pair(bouts)) || !bouts.find()
                    || expected.equals(pair(bouts))) return null;
            label = event + ": " + a + " vs. " + b;
            // This branch returns at once. Its key uses the event number, and its second key text
            // joins the start time to the normalized bout pair.
            return feed(id, label, "mma", "Official live broadcast",
                    "mma|UCiormkBf3jm6mfb7k0yPbKA|" + number,
                    starts + "|" + expected, starts);
        } else {
            Matcher title0 = owner.pattern.matcher(title);
            if (!title0.find()) return null;
            // Two groups become "A vs. B", with plain(0) recasing any all-caps name. A single
            // group is an event name, where plain(4) leaves all-caps words of up to four letters
            // as written: "BKFC" stays, while "KARATE" becomes "Karate".
            label = title0.groupCount() == 2
                    ? plain(0, title0.group(1)) + " vs. " + plain(0, title0.group(2))
                    : plain(4, title0.group(1));
        }
        // With the label "Free Prelims", the tag is "Official free prelims" and the title is "A
        // vs. B: Free Prelims".
        String tagged = owner.label.isEmpty() ? "Official live broadcast"
                : "Official " + owner.label.toLowerCase(Locale.US);
        String titled = owner.label.isEmpty() ? label : label + ": " + owner.label;
        // The key is category|channel|normalized label, so a change in the label's casing or
        // punctuation between polls gives the same key.
        return feed(id, titled, owner.category, tagged,
                owner.category + "|" + owner.channelId + "|" + normalize(label),
                Long.toString(starts), starts);
    }

    /**
     * An empty value means no declared language and passes; "en", "EN" and "en-GB" pass, while
     * "eng" and "es" fail.
     */
    public static boolean englishWhenDeclared(String v) {
        return v.isEmpty() || v.equalsIgnoreCase("en")
                || v.toLowerCase(Locale.US).startsWith("en-");
    }

    public static Candidate.Feed feed(String id, String title, String category,
                                       String label, String canonical, String versionText,
                                       long start) {
        Candidate.Feed feed = new Candidate.Feed("officialcombat");
        feed.title = title; feed.category = category; feed.start = start; feed.live = true;
        // The one stream points at the watch page with a YouTube referer, and the key and the
        // second key text are carried in the officialTeam fields.
        Candidate stream = new Candidate(6, "officialcombat",
                "https://www.youtube.com/watch?v=" + id);
        stream.label = Text.clean(label); stream.referer = "https://www.youtube.com/";
        stream.officialTeamA = canonical; stream.officialTeamB = versionText;
        feed.streams.add(stream);
        return feed;
    }

    public static String pair(Matcher matcher) {
        // Uses the last two groups, so the same call serves CARD (groups 2 and 3, after the
        // number) and BOUT (groups 1 and 2).
        int count = matcher.groupCount();
        return normalize(matcher.group(count - 1)) + "|" + normalize(matcher.group(count));
    }

    /**
     * "Jöhn O'Neil-Smith" becomes "john o neil smith": NFD splits ö into o plus a combining mark,
     * the marks are dropped, and every run of other characters becomes one space before trimming.
     */
    public static String normalize(String v) {
        return Normalizer.normalize(v, Normalizer.Form.NFD).toLowerCase(Locale.US)
                .replaceAll("\\p{M}+", "").replaceAll("[^a-z0-9]+", " ").trim();
    }

    /**
     * Splits on whitespace and rejoins with single spaces. A word longer than length that is all
     * upper case and has at least one cased letter is recased: a letter right after a non-letter
     * keeps its case and the rest are lowered, so "O'NEIL-SMITH" becomes "O'Neil-Smith". All other
     * words are kept as they are.
     */
    public static String plain(int length, String v) {
        StringBuilder out = new StringBuilder(v.length());
        for (String word : v.trim().split("\\s+")) {
            if (out.length() > 0) out.append(' ');
            boolean upper = word.length() > length && word.equals(word.toUpperCase(Locale.US))
                    && !word.equals(word.toLowerCase(Locale.US)), start = true;
            for (char c : word.toCharArray()) {
                out.append(upper && !start ? Character.toLowerCase(c) : c);
                if (Character.isLetter(c)) start = false;
                else start = true;
            }
        }
        return out.toString();
    }
}
