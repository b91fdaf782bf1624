/*
 * Turns raw event titles and IPTV channel names into comparable forms. clean strips entities,
 * emoji and stream noise, and event and sides then split a cleaned title into a tournament label
 * or two team names. key and plain reduce a team name to a catalogue key, mapped through built-in
 * and user aliases, while network reduces a channel name to a broadcaster key or null. User
 * corrections live in a Names snapshot that names() rebuilds whenever Control.serial() or the
 * taken counter changes; key and network memoise results in that snapshot's concurrent maps, so a
 * rebuild also starts fresh caches. safePattern screens a regex for risky shapes before compiling
 * it, and unescape and hex are small helpers.
 */
package app.dalnevia.sports;

import java.io.Serializable;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Cleaning, normalising and splitting raw event text. */
public abstract class Text {
    /**
     * Each match is a single code point from the listed ranges, so clean removes a multi-character
     * emoji piece by piece, its joining and selector characters included.
     */
    public static final Pattern EMOJI = Pattern.compile("[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{1F1E6}-\\x{1F1FF}\\x{FE0F}\\x{200D}\\x{2B50}\\x{2B55}]");
    /**
     * Case-insensitive stream noise: channel numbers such as "-- ch 5" or "ch 5", "(home)" or
     * "(away)", watch, free, online, stream(s), live stream(ing), full hd, hd/fhd/uhd, 4k, and any
     * "[bracketed]" text; word boundaries leave words like "freedom" intact, and leading
     * whitespace is consumed with the match.
     */
    public static final Pattern JUNK = Pattern.compile("(?i)\\s*(-{2,}\\s*ch\\s*\\d+|\\bch\\s*\\d+\\b|\\(\\s*(home|away)\\s*\\)|\\blive\\s*stream(ing)?s?\\b|\\bwatch\\b|\\bfree\\b|\\bonline\\b|\\bstreams?\\b|\\bfull\\s*hd\\b|\\b(f|u)?hd\\b|\\b4k\\b|\\[[^\\]]*\\])");
    public static final Pattern SPACES = Pattern.compile("\\s+");
    /**
     * Reads the inside of a brace quantifier: group 1 is the lower bound, group 2 is present only
     * when there is a comma, and group 3 is the upper bound, empty for "{n,}".
     */
    public static final Pattern BRACE = Pattern.compile("([0-9]+)(,([0-9]*))?");
    /**
     * Decimal entities take up to 6 digits and hex up to 5; any other name, such as "&copy;", is
     * not matched and stays in the text.
     */
    public static final Pattern ENTITY = Pattern.compile("&(#[0-9]{1,6}|#[xX][0-9a-fA-F]{1,5}|amp|quot|apos|lt|gt|nbsp);");
    /** Words dropped before keying. */
    public static final HashSet<String> STOP = new HashSet<>(Arrays.asList(
            "fc", "cf", "sc", "afc", "ac", "cd", "ca", "club", "the", "de", "del", "la", "le",
            "sv", "ssc", "as", "us", "sd", "cp", "fk", "vfb", "vfl", "tsg", "rcd"));
    /** Short or alternate team names mapped to the key they should share. */
    public static final String[][] ALIASES = {
            {"man utd", "manchester united"}, {"man united", "manchester united"},
            {"man city", "manchester city"}, {"spurs", "tottenham hotspur"},
            {"tottenham", "tottenham hotspur"}, {"wolves", "wolverhampton wanderers"},
            {"psg", "paris saint germain"}, {"inter", "internazionale"},
            {"inter milan", "internazionale"}, {"atletico", "atletico madrid"},
            {"atl madrid", "atletico madrid"}, {"bayern", "bayern munich"},
            {"bayern munchen", "bayern munich"}, {"dortmund", "borussia dortmund"},
            {"leverkusen", "bayer leverkusen"}, {"sixers", "76ers"}, {"niners", "49ers"},
            {"lafc", "los angeles"}, {"la galaxy", "galaxy"}, {"nycfc", "new york city"},
            {"ny red bulls", "new york red bulls"}, {"america", "club america"},
            {"club america", "america"}, {"pumas", "pumas unam"}, {"chivas", "guadalajara"},
            {"monterrey", "monterrey"}, {"valparaiso crusaders", "valparaiso beacons"},
            {"ole miss", "mississippi"}, {"umass", "massachusetts"}, {"uconn", "connecticut"},
            {"lsu", "lsu tigers"}, {"usc", "usc trojans"}, {"ucf", "ucf knights"},
            {"byu", "byu cougars"}, {"smu", "smu mustangs"},
            {"southern methodist mustangs", "smu mustangs"},
            {"new jersey tech", "njit"}, {"new jersey tech highlanders", "njit highlanders"},
            {"new jersey institute of technology", "njit"},
            {"new jersey institute of technology highlanders", "njit highlanders"},
            {"texas arlington mavericks", "ut arlington mavericks"},
            {"brigham young cougars", "byu cougars"}, {"nebraska omaha mavericks", "omaha mavericks"},
            {"sam houston state bearkats", "sam houston bearkats"},
            {"miami ohio", "miami oh"}, {"nm state", "new mexico state"},
            {"mississippi women", "mississippi u for women"}, {"miles college", "miles"},
            {"george mason university", "george mason"}, {"florida a and m famu", "florida a and m"},
            {"university of missouri kansas city", "kansas city"},
            {"university of missouri kansas city umkc", "kansas city"},
            {"new orleans privateers", "lsu new orleans privateers"},
            {"central connecticut state", "central connecticut"},
            {"central connecticut state blue devils", "central connecticut blue devils"},
            {"mcneese state", "mcneese"}, {"mcneese state cowboys", "mcneese cowboys"},
            {"csu bakersfield", "cal state bakersfield"},
            {"florida atl", "florida atlantic"}, {"florida int", "florida international"},
            {"appalachian state", "app state"},
            {"appalachian state mountaineers", "app state mountaineers"},
            {"brigham young", "byu"}, {"louisiana monroe", "ul monroe"},
            {"north carolina state", "nc state"}, {"southern methodist", "smu"},
            {"tcu", "tcu horned frogs"}, {"unlv", "unlv rebels"}, {"utep", "utep miners"},
            {"utsa", "utsa roadrunners"},
    };
    /**
     * Starts as an unloaded snapshot with taken 0 and serial 0, which names() replaces once either
     * value differs; volatile so a replacement made by one thread is seen by the others.
     */
    public static volatile Names names = new Names(0, 0, false);
    /**
     * Incremented by the listener registered with Control just below; every increment makes the
     * next names() call build a fresh snapshot.
     */
    public static final AtomicInteger taken = new AtomicInteger();
    static { Control.listeners.add(taken::incrementAndGet); }

    /**
     * A spaced hyphen counts as a separator but "Real-Madrid" does not, because the dash needs
     * whitespace on both sides; "@" and "at" also split titles.
     */
    public static final Pattern VERSUS = Pattern.compile("(?i)\\s+(?:vs\\.?|v\\.?|versus|@|at)\\s+|\\s+-\\s+");
    /**
     * The colon must be followed by whitespace, so a clock such as "19:30" is never taken as a
     * label.
     */
    public static final Pattern PREFIX = Pattern.compile("^[^:]{1,40}:\\s+");
    /**
     * Matches only the word separators, not "@", "at" or a dash; sides wraps a separator in single
     * spaces before testing it.
     */
    public static final Pattern VS_WORD = Pattern.compile("(?i)\\s(?:vs\\.?|v\\.?|versus)\\s");
    /**
     * Cuts everything from the first "@" to the end, for a venue left on the right-hand team.
     */
    public static final Pattern TRAIL_AT = Pattern.compile("(?i)\\s*@.*$");
    /**
     * Cuts a clock such as " 7:30 PM ET" and everything after it.
     */
    public static final Pattern TRAIL_TIME = Pattern.compile("(?i)\\s+\\d{1,2}:\\d{2}.*$");

    // --- Event identity -----------------------------------------------------

    /**
     * The title with entities resolved, emoji and stream noise removed, spaces
     * collapsed and trailing separators trimmed.
     */
    public static String clean(String input) {
        // Null becomes an empty string, so callers always get a non-null result.
        if (input == null) return "";
        // Entities are resolved before emoji removal, so "&#x1F3C0;" is removed as well.
        String t = input.indexOf('&') >= 0 ? unescape(input) : input;
        t = EMOJI.matcher(t).replaceAll("");
        // Noise is replaced by a space rather than removed, so the words on either side of it do
        // not merge; the next step collapses the extra spaces. Example: "Lakers vs Celtics [HD]
        // Live Stream" becomes "Lakers vs Celtics".
        t = JUNK.matcher(t).replaceAll(" ");
        t = SPACES.matcher(t).replaceAll(" ").trim();
        // Loops and trims each time, so a tail like "Final - |" loses both separators and the
        // space between them.
        while (t.endsWith("-") || t.endsWith(":") || t.endsWith("|")) {
            t = t.substring(0, t.length() - 1).trim();
        }
        return t;
    }

    /** A short leading "Label: " prefix and the rest of the title. */
    public static final Pattern EVENT_PREFIX = Pattern.compile("^(.{2,40}?)\\s*:(?!\\d)\\s*(.+)$");
    /**
     * Removes an optional dash or bar, an optional men's/women's and a draw word, so "Wimbledon -
     * Men's Singles" reduces to "Wimbledon".
     */
    public static final Pattern DRAW = Pattern.compile("(?i)\\s*[-\u2013|]?\\s*\\b(men'?s|women'?s)?\\s*(singles|doubles|qualifying|qualification|main draw)\\b");

    /**
     * Splits off a short {@code "Tournament: "} label, without its draw words:
     * {label or null, rest of the cleaned title}.
     */
    public static String[] event(String title) {
        String cleaned = clean(title);
        Matcher m = EVENT_PREFIX.matcher(cleaned);
        // With no label, or one containing " vs" (as in "A vs B: Highlights"), the whole cleaned
        // title is returned with a null label. The colon must not be followed by a digit, so
        // "Kickoff 19:30" has no label.
        if (!m.find() || m.group(1).toLowerCase(java.util.Locale.US).contains(" vs")) return new String[]{null, cleaned};
        // After the draw words go, any dashes, bars or spaces left at the end of the label are
        // stripped too.
        String tournament = DRAW.matcher(m.group(1)).replaceAll("").replaceAll("[-\u2013|\\s]+$", "").trim();
        // A label that is empty or longer than 24 characters becomes null, but the rest is still
        // returned without it.
        return new String[]{tournament.isEmpty() || tournament.length() > 24 ? null : tournament, m.group(2).trim()};
    }

    // --- IPTV provider names ------------------------------------------------

    /** Region words; a channel name carrying one is credited to no broadcaster. */
    public static final HashSet<String> FOREIGN = new HashSet<>(Arrays.asList(
            "uk", "ca", "canada", "brazil", "brasil", "mexico", "mx", "latin", "latam",
            "latinoamerica", "argentina", "colombia", "chile", "peru", "nl", "netherlands",
            "de", "germany", "es", "spain", "fr", "france", "it", "italy", "pt", "portugal",
            "au", "australia", "nz", "turk", "turkey", "mena", "arabia", "africa", "india",
            "asia", "caribbean", "ireland", "ie", "bg", "ro", "pl", "rs", "hr", "gr", "il"));
    /** What providers append to a real broadcaster: quality, region, stream noise. */
    public static final HashSet<String> TAGS = new HashSet<>(Arrays.asList(
            "hd", "fhd", "uhd", "sd", "4k", "usa", "us", "united", "states", "east", "feed",
            "channel", "tv", "720p", "1080p", "480p", "360p", "backup"));
    /** Event and upsell services rather than channels; a name that is one of these credits no broadcaster. */
    public static final HashSet<String> EVENT_SERVICES = new HashSet<>(Arrays.asList(
            "accnx", "accnextra", "accnetworkextra", "secnplus", "secnetworkplus", "espnplus",
            "b1gplus", "btnplus", "bigtenplus", "bigtennetworkplus", "flosports", "flocollege",
            "mwplus", "mountainwestplus", "ppv", "eventppv", "tennisstream", "apple",
            "nbaleaguepass", "nhlgamecenter"));
    /**
     * Pairs of joined channel key and broadcaster key; only an exact match of the whole joined key
     * counts, so "espn2" passes through unchanged as its own key.
     */
    public static final String[][] NETWORKS = {
            {"nflnet", "nflnetwork"}, {"nfln", "nflnetwork"}, {"mlbnet", "mlbnetwork"},
            {"mlbn", "mlbnetwork"}, {"nhlnet", "nhlnetwork"},
            {"redzone", "nflredzone"}, {"redzonenfl", "nflredzone"}, {"nflrz", "nflredzone"},
            {"cbssn", "cbssportsnetwork"}, {"cbssports", "cbssportsnetwork"},
            {"btn", "bigtennetwork"}, {"bigten", "bigtennetwork"},
            {"secn", "secnetwork"}, {"sec", "secnetwork"},
            {"accn", "accnetwork"}, {"acc", "accnetwork"},
            {"foxsports1", "fs1"}, {"foxsports2", "fs2"}, {"espn1", "espn"}, {"nbatv", "nbatv"},
            {"golf", "golfchannel"}, {"golfchnl", "golfchannel"}, {"tennis", "tennischannel"},
            {"tnt", "tnt"}, {"trutv", "trutv"}, {"tru", "trutv"}, {"abc", "abc"}, {"nbc", "nbc"},
            {"fox", "fox"}, {"cbs", "cbs"}, {"espnnews", "espnews"}, {"espnsecnetwork", "secnetwork"},
            {"nesn", "newenglandsportsnetwork"}, {"sny", "sportsnetnewyork"},
            {"yes", "yesnetwork"}, {"daznyes", "yesnetwork"},
            {"masn", "midatlanticsportsnetwork"}, {"mnmt", "monumentalsportsnetwork"},
            {"chsn", "chicagosportsnetwork"}, {"chicagosportsnetworkchsn", "chicagosportsnetwork"},
            {"marquee", "marqueesportsnetwork"}, {"msg", "msgnetwork"},
            {"altitude", "altitudesports"}, {"alt", "altitudesports"},
            {"schn", "spacecityhomenetwork"}, {"spacecity", "spacecityhomenetwork"},
            {"nbcsportsba", "nbcsportsbayarea"}, {"nbcsba", "nbcsportsbayarea"},
            {"nbcsportsphil", "nbcsportsphiladelphia"}, {"nbcsphi", "nbcsportsphiladelphia"},
            {"nbcsbos", "nbcsportsboston"}, {"nbcsca", "nbcsportscalifornia"},
            {"spectrumsn", "spectrumsportsnet"}, {"snla", "spectrumsportsnetla"},
            {"sportsnetla", "spectrumsportsnetla"}, {"rootsports", "rootsportsnorthwest"},
            {"rootnw", "rootsportsnorthwest"},
    };

    /** The broadcaster an IPTV channel name really names, or null to keep it out of credit entirely. */
    public static String network(String raw) {
        if (raw == null) return null;
        // The snapshot is read once, so the cache and the presets used here belong to the same
        // snapshot.
        Names n = names();
        // nets holds a ConcurrentHashMap when the snapshot is built by the (int, long, boolean)
        // constructor, which is what names() uses.
        ConcurrentHashMap<String, String> cache = (ConcurrentHashMap<String, String>) n.nets;
        String hit = cache.get(raw);
        // A null result is cached as "\0", because ConcurrentHashMap does not accept null values,
        // and is turned back into null here.
        if (hit != null) return hit.equals("\0") ? null : hit;
        // Past 20,000 entries the whole cache is dropped instead of evicting single entries, which
        // keeps its size bounded.
        if (cache.size() > 20_000) cache.clear();
        String out = makeNetwork(raw, n);
        cache.put(raw, out == null ? "\0" : out);
        return out;
    }

    public static String makeNetwork(String raw, Names presets) {
        // presets is null when the Names constructor normalises alias values, so those results
        // depend only on the built-in tables.
        HashMap<String, String> presetNets = presets == null ? null : (HashMap<String, String>) presets.networks;
        // The first lookup uses the whole raw name folded to letters, digits and "+" with no
        // spaces, e.g. "ESPN 2 HD" becomes "espn2hd", the same folding the Names constructor
        // applies to user keys.
        String whole = presetNets != null && !presetNets.isEmpty()
                ? presetNets.get(Normalizer.normalize(raw, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(java.util.Locale.US).replaceAll("[^a-z0-9+]+", ""))
                : null;
        // An empty preset value means the name credits no broadcaster.
        if (whole != null) return whole.isEmpty() ? null : whole;
        // This second normalisation keeps spaces so single words can be tested: "(United States)"
        // becomes the tag "us", and "usa net" or "usa network" is fused so "usa" is not dropped as
        // a tag.
        String n = Normalizer.normalize(raw, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(java.util.Locale.US)
                .replaceAll("\\(\\s*united states\\s*\\)", " us ")
                .replaceAll("[^a-z0-9+ ]+", " ")
                .replaceAll("\\busa\\s+net(work)?\\b", "usanetwork");
        StringBuilder joined = new StringBuilder();
        // Example: "Fox Sports 1 HD (United States)" splits into fox, sports, 1, hd, us; hd and us
        // are tags, so the key is "foxsports1", which NETWORKS maps to "fs1".
        for (String word : n.trim().split("\\s+")) {
            // A single region word anywhere rejects the whole name, even after other words have
            // been joined.
            if (FOREIGN.contains(word)) return null;
            if (TAGS.contains(word) || word.isEmpty()) continue;
            joined.append(word.equals("fdsn") ? "fanduelsports" : word);
        }
        String key = joined.toString();
        // A "+" joins several names and an event service names no channel;
        // neither credits a broadcaster.
        if (key.isEmpty() || key.contains("+")) return null;
        // Presets are checked again against the joined key, so a correction can match either the
        // folded raw name or the tag-free key.
        String preset = presetNets != null && !presetNets.isEmpty() ? presetNets.get(key) : null;
        if (preset != null) return preset.isEmpty() ? null : preset;
        // Event services are rejected only after the presets, so a user preset can still map one
        // of them to a broadcaster.
        if (EVENT_SERVICES.contains(key) || key.contains("eventstream")) return null;
        // A key missing from NETWORKS is returned as it stands.
        for (String[] pair : NETWORKS) if (key.equals(pair[0])) return pair[1];
        return key;
    }

    // --- Names --------------------------------------------------------------

    public static Names names() {
        // Both version values are read before comparing. Two threads racing here may each build a
        // snapshot, and whichever is written last stays.
        Names n = names;
        int t = taken.get();
        long serial = Control.serial();
        if (n.serial == serial && n.taken == t) return n;
        return names = new Names(t, serial, true);
    }

    /**
     * Normalised catalogue/team key: accents folded, lowercased, {@code &}
     * spelled out, filler words dropped, then mapped through the aliases.
     */
    public static String key(String name) {
        if (name == null) return "";
        Names n = names();
        ConcurrentHashMap<String, String> cache = (ConcurrentHashMap<String, String>) n.keys;
        String hit = cache.get(name);
        // The cache is keyed by the raw name, so different spellings of one team are cached
        // separately but end at the same key.
        if (hit != null) return hit;
        if (cache.size() > 30000) cache.clear();
        String plain = plain(name);
        HashMap<String, String> presets = (HashMap<String, String>) n.aliases;
        // User alias keys were reduced with plain when loaded, so this lookup matches them
        // regardless of case, accents or punctuation.
        String preset = presets.isEmpty() ? null : presets.get(plain);
        // Without a user entry, the first built-in pair whose source equals the plain form wins,
        // and only one step is taken, so a target that is itself an alias source is not mapped
        // again. Example: "Man Utd" becomes "man utd", then "manchester united".
        if (preset == null) for (String[] pair : ALIASES) if (plain.equals(pair[0])) {
            plain = pair[1];
            break;
        } else { /* keep looking */ }
        else if (!preset.isEmpty()) plain = preset;
        cache.put(name, plain);
        return plain;
    }

    public static String plain(String input) {
        if (input == null) return "";
        // Example: "Mt. St. Mary's" becomes "mt st marys" here, and the loop below turns it into
        // "mount saint marys"; "Ohio St." ends as "ohio state".
        String n = Normalizer.normalize(input, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(java.util.Locale.US).replace("&", " and ").replace("st.", "st")
                .replace("'", "").replace("\u2019", "").replaceAll("[^a-z0-9]+", " ").trim();
        // "st" after a word is "state", at the start or after "mount" it is
        // "saint"; a leading "mt" is "mount".
        StringBuilder out = new StringBuilder();
        String prev = "";
        for (String word : n.split(" ")) {
            // Filler words are skipped without becoming prev, so in "FC St. Pauli" the "st" still
            // counts as leading and becomes "saint".
            if (word.isEmpty() || STOP.contains(word)) continue;
            if (word.equals("st")) word = !prev.isEmpty() && !prev.equals("mount") ? "state" : "saint";
            else if (word.equals("mt") && prev.isEmpty()) word = "mount";
            if (out.length() > 0) out.append(' ');
            out.append(word);
            prev = word;
        }
        return out.toString();
    }

    /**
     * Compiles {@code regex} for use with a {@link Matcher} only when a rough
     * scan finds no shape that could backtrack badly: a quantifier right after
     * a group that repeats or alternates inside, back references, quoting,
     * free spacing, nested classes, or more than two quantified dots after the
     * first. Returns null otherwise or when it does not compile.
     */
    public static Pattern safePattern(String regex) {
        // Empty and very long patterns are refused before any scanning.
        if (regex.isEmpty() || regex.length() > 2000) return null;
        // One flag per open group: [0] a repeating quantifier inside it,
        // [1] an alternation inside it, [2] it is a lookaround or atomic group.
        ArrayDeque<boolean[]> groups = new ArrayDeque<>();
        // precededByGroupRisk means the last token closed a group that repeats or alternates
        // inside; previousWasStar means the last character was a dot; stars counts quantified
        // dots, so a third ".*" or ".+" rejects the pattern.
        boolean inClass = false, precededByGroupRisk = false, previousWasStar = false;
        int stars = 0;
        for (int i = 0; i < regex.length(); i++) {
            char c = regex.charAt(i);
            if (c == '\\') {
                // \cX skips its control character; \Q..\E quoting and, outside
                // a class, back references (\1-\9, \k<...>) are refused.
                int after = i + 1;
                // i moves onto the escaped character, or onto the control character for \cX, and
                // the loop's own increment then steps past it.
                i += after < regex.length() && regex.charAt(after) == 'c' ? 2 : 1;
                // A trailing backslash, or a \c with nothing after it, is refused.
                if (i >= regex.length()) return null;
                char escaped = regex.charAt(after);
                if (escaped == 'Q' || !inClass && (escaped >= '1' && escaped <= '9' || escaped == 'k')) return null;
                // An escaped atom clears both flags, so in "(a+)\d+" the second "+" applies to \d
                // and is allowed.
                precededByGroupRisk = false;
                previousWasStar = false;
                continue;
            }
            // Inside a class only "]" matters; quantifier characters there are literals and are
            // not counted.
            if (inClass) {
                if (c == '[') return null; // nested character classes are refused
                if (c == ']') inClass = false;
                continue;
            }
            // For an inline group the flag letters after "(?" are scanned up to the first other
            // character, and any "x" (free spacing) is refused, including in "(?-x)".
            if (c == '(' && regex.startsWith("(?", i)) {
                if (i + 2 < regex.length() && regex.charAt(i + 2) == '#') return null; // inline comment
                int j = i + 2;
                while (j < regex.length()) {
                    char flag = regex.charAt(j);
                    if (flag == 'x') return null;
                    if (!(flag >= 'a' && flag <= 'z') && !(flag >= 'A' && flag <= 'Z') && flag != '-' && flag != '^') break;
                    j++;
                }
            }
            // "?" never counts as a quantifier; braces count only as decided below.
            boolean quantifier = c == '*' || c == '+';
            // Examples: "{1}" and "{0,1}" do not count, while "{3}", "{02}" and "{1,}" do. Leading
            // zeros are stripped but one digit is kept, so "{0}" stays "0". Brace text that is no
            // valid range, such as "{abc}", leaves quantifier false.
            if (c == '{') {
                // {n} and {n,m} count when their bound is 2 or more; {n,} always does.
                int close = regex.indexOf('}', i);
                Matcher range = close < 0 ? null : BRACE.matcher(regex.substring(i + 1, close));
                if (range != null && range.matches()) {
                    String low = range.group(1).replaceFirst("^0+(?=.)", "");
                    quantifier = range.group(2) == null
                            ? low.length() > 1 || low.charAt(0) >= '2'
                            : range.group(3).isEmpty()
                            || range.group(3).replaceFirst("^0+(?=.)", "").length() > 1
                            || range.group(3).replaceFirst("^0+(?=.)", "").charAt(0) >= '2';
                }
            }
            if (quantifier) {
                // Nested repetition such as "(a+)+" or "(a|b)*" is refused here.
                if (precededByGroupRisk) return null;
                // Marks the innermost open group as repeating inside, which matters once that
                // group is closed.
                if (!groups.isEmpty()) groups.peek()[0] = true;
                if (previousWasStar && ++stars > 2) return null;
            }
            // Set on every character, so only a quantifier directly after a dot counts toward
            // stars.
            previousWasStar = c == '.';
            if (c == '|') {
                // An alternation marks only the innermost non-lookaround group; a top-level "|"
                // marks nothing.
                if (!groups.isEmpty() && !groups.peek()[2]) groups.peek()[1] = true;
            }
            // Any other token clears the risk, so "(a+)b+" is accepted because its last "+"
            // applies to "b".
            precededByGroupRisk = false;
            if (c == '[') {
                inClass = true;
                // "[]" and "[^]" are refused along with "[]x]" and "[^]x]", since the scan would
                // end the class one character too early.
                int next = regex.startsWith("[^", i) ? i + 2 : i + 1;
                // A leading ']' is a literal, which lets "[]x]" open a class.
                if (next < regex.length() && regex.charAt(next) == ']') return null;
                continue;
            }
            if (c == '(') {
                boolean lookaround = regex.startsWith("(?=", i) || regex.startsWith("(?!", i)
                        || regex.startsWith("(?<=", i) || regex.startsWith("(?<!", i)
                        || regex.startsWith("(?>", i);
                // Flags start clear; index 2 records whether the group is a lookaround or atomic
                // group.
                groups.push(new boolean[]{false, false, lookaround});
                continue;
            }
            if (c != ')') continue;
            // A ")" with no open group is refused.
            if (groups.isEmpty()) return null;
            boolean[] group = groups.pop();
            // The closed group's own flags decide whether a quantifier right after it is refused;
            // "(ab)+" passes because neither flag is set.
            precededByGroupRisk = group[0] || group[1];
            if (!groups.isEmpty()) {
                // Repetition spreads outward, so "((a+)b)*" is refused when the outer group is
                // quantified.
                if (group[0]) groups.peek()[0] = true;
                // An alternation inside a lookaround does not count for the enclosing group.
                if (group[1] && !group[2]) groups.peek()[1] = true;
            }
        }
        // An unclosed class or group is refused before compiling.
        if (inClass || !groups.isEmpty()) return null;
        // PatternSyntaxException is a RuntimeException, so any pattern that fails to compile
        // returns null.
        try {
            return Pattern.compile(regex);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Splits "A vs B" (also @, -, trailing clocks, and "label: A vs B" titles). */
    public static String[] sides(String raw) {
        // The title is cleaned first, so stream noise never ends up as a team name.
        String t = clean(raw);
        // A short "label: " prefix is dropped when the rest still holds a
        // separator and the label itself has no "vs".
        String subject = t;
        // Example: "NBA: Lakers vs Celtics" is split on "Lakers vs Celtics", while "Highlights:
        // Lakers" keeps its label because the rest holds no separator.
        Matcher label = PREFIX.matcher(t);
        if (label.find() && VERSUS.matcher(t.substring(label.end())).find()
                && !VS_WORD.matcher(label.group()).find())
            subject = t.substring(label.end());
        // With a limit of 3, any further separators stay inside the third part.
        String[] parts = VERSUS.split(subject, 3);
        // "A vs B" followed by a non-vs separator keeps the teams; the third part is a venue or time.
        Matcher sep = VERSUS.matcher(subject);
        // Example: "Lakers vs Celtics - Main Stadium" gives three parts; the first separator is a
        // vs word and the second is a dash, so only the two teams are kept.
        if (parts.length == 3 && sep.find() && VS_WORD.matcher(" " + sep.group().trim() + " ").matches()
                && sep.find() && !VS_WORD.matcher(" " + sep.group().trim() + " ").matches())
            parts = new String[]{parts[0], parts[1]};
        // No separator, or three parts that fail the check above, gives null.
        if (parts.length != 2) return null;
        String left = parts[0].trim();
        // The right side loses a trailing "@ venue" and then a clock, so "Celtics 19:30 GMT"
        // becomes "Celtics".
        String right = TRAIL_AT.matcher(parts[1].trim()).replaceAll("");
        right = TRAIL_TIME.matcher(right).replaceAll("").trim();
        // Null when either side is empty after trimming.
        return left.isEmpty() || right.isEmpty() ? null : new String[]{left, right};
    }

    /**
     * Resolves numeric entities and {@code &amp;}, {@code &quot;}, {@code &apos;},
     * {@code &lt;}, {@code &gt;} and {@code &nbsp;} (as a space). Anything else,
     * and numbers that are no valid code point, stay as written.
     */
    public static String unescape(String s) {
        Matcher m = ENTITY.matcher(s);
        // Matcher.appendReplacement accepts a StringBuffer, which collects the output between
        // matches.
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String entity = m.group(1), out0;
            try {
                // Example: "&#65;" gives "A" and "&#x1F3C0;" a surrogate pair; "&nbsp;" is the
                // only name left for the last branch and becomes a space.
                out0 = entity.startsWith("#x") || entity.startsWith("#X")
                        ? new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)))
                        : entity.startsWith("#")
                        ? new String(Character.toChars(Integer.parseInt(entity.substring(1))))
                        : entity.equals("amp") ? "&" : entity.equals("quot") ? "\"" : entity.equals("apos") ? "'"
                        : entity.equals("lt") ? "<" : entity.equals("gt") ? ">" : " ";
            } catch (RuntimeException e) {
                // If parsing or Character.toChars throws, the entity text is kept exactly as
                // matched.
                out0 = m.group();
            }
            // quoteReplacement stops a "$" or "\" produced by an entity, e.g. "&#36;", from being
            // read as a group reference.
            m.appendReplacement(out, Matcher.quoteReplacement(out0));
        }
        // Copies the text after the last entity.
        m.appendTail(out);
        return out.toString();
    }

    /** Lowercase hex digits of {@code bytes}. */
    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b >> 4 sign-extends a negative byte, and the mask keeps only the high nibble, so the
            // byte 0xAB gives "ab".
            out.append(Character.forDigit(b >> 4 & 0xf, 16));
            out.append(Character.forDigit(b & 0xf, 16));
        }
        return out.toString();
    }

    /** The user's correction lists, loaded once and reloaded when they change. */
    public static final class Names {
        /**
         * aliases maps plain user names to plain targets, networks maps folded channel names to
         * broadcaster keys or "", and nets and keys are the result caches of network() and key();
         * all are typed Serializable and cast by their users.
         */
        public final int taken;
        public final Serializable aliases, nets, networks;
        public final long serial;
        public final Serializable keys;

        /**
         * Stores the given values unchanged; json() casts aliases and keys to String, while key()
         * and network() expect the maps built by the other constructor.
         */
        public Names(int taken, String aliases, ArrayList nets, String networks, long serial, String keys) {
            this.taken = taken;
            this.aliases = aliases;
            this.nets = nets;
            this.networks = networks;
            this.serial = serial;
            this.keys = keys;
        }

        /** The version fields as a JSON object. */
        public JSONObject json() {
            // Pairs each label with a field: taken as versionCode, aliases as versionName, keys as
            // notes and serial as size.
            return Qr.of("versionCode", taken, "versionName", (String) aliases,
                    "notes", (String) keys, "size", serial);
        }

        public Names(int taken, long serial, boolean load) {
            HashMap<String, String> aliases = new HashMap<>(), networks = new HashMap<>();
            ConcurrentHashMap<String, String> keys = new ConcurrentHashMap<>();
            ConcurrentHashMap<String, String> nets = new ConcurrentHashMap<>();
            this.serial = serial;
            this.taken = taken;
            this.aliases = aliases;
            this.nets = nets;
            this.networks = networks;
            this.keys = keys;
            // With load false the maps stay empty; the initial snapshot in Text.names is built
            // this way.
            if (!load) return;
            try {
                JSONObject saved = Control.section("aliases"), networkAliases = Control.section("networks");
                for (Iterator<String> it = saved.keys(); it.hasNext(); ) {
                    // Both sides go through plain, the same reduction key() applies before its
                    // lookup, so "Man Utd" and "man utd" share one entry; non-string values and
                    // sources that reduce to empty are skipped.
                    String from = it.next(), to = Text.plain(from);
                    if (saved.opt(from) instanceof String && !to.isEmpty())
                        aliases.put(to, Text.plain(saved.optString(from)));
                }
                for (Iterator<String> it = networkAliases.keys(); it.hasNext(); ) {
                    // Sources are folded exactly like the whole-name lookup in makeNetwork, so a
                    // stored entry can match a raw channel name directly.
                    String from = it.next(), to = Normalizer.normalize(from, Normalizer.Form.NFD)
                            .replaceAll("\\p{M}", "").toLowerCase(java.util.Locale.US).replaceAll("[^a-z0-9+]+", "");
                    if (networkAliases.opt(from) instanceof String && !to.isEmpty()) {
                        // Values go through makeNetwork without presets, so a target is normalised
                        // by the built-in rules alone, and a value the rules reject is stored as
                        // "".
                        String made = Text.makeNetwork(networkAliases.optString(from), null);
                        // An empty value marks a name that credits no broadcaster.
                        networks.put(to, made == null ? "" : made);
                    }
                }
            } catch (RuntimeException e) {
                // A bad section drops the corrections, not the caches.
                aliases.clear();
                // After any failure both preset maps are left empty rather than half filled.
                networks.clear();
            }
        }
    }
}
