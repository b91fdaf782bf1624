package app.dalnevia.sports;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One viewable option for a game. Mutable because labels and quality are filled in after construction. */
public final class Candidate {
    public static final Pattern ALT = Pattern.compile(
            "(?i)\\b(prime\\s*vision|next\\s*gen\\s*stats|manning\\s*cast|peyton\\s*(?:&|and)\\s*eli|dude\\s*perfect|field\\s*pass|" +
            "nickelodeon|nick\\s*cast|slime\\s*time|kids\\s*cast|funday\\s*football|toy\\s*story|simpsons|bird'?s[- ]eye|" +
            "all[- ]22|sky\\s*cast|coach(?:es)?'?\\s*film|mega\\s*cast|alt(?:ernate)?\\s*(?:cast|broadcast|feed))");

    /** Kind of source the url refers to. */
    public final int kind;

    /** Where it came from. */
    public final String provider;

    public final String url;          // location of the stream, interpreted according to kind and provider
    public String label = "";         // channel name / event title
    public String lang = "en";        // language of the label
    public String channelName;
    public boolean channel;
    public Boolean hd;
    public String agent;              // user-agent to send
    public String referer;
    public Candidate(int kind, String provider, String url) { this.kind = kind; this.provider = provider; this.url = url; }
    public int viewers = -1;
    public int heightHint;
    public String officialTeamA, officialTeamB;

    /** Broadcast variant, derived from the label and memoised per label. */
    public volatile String[] altKnown;
    public String alt() {
        String[] k = altKnown;
        // The cache holds the label it was computed from, so a changed label is matched again.
        // Reading the field once into k keeps the label and its result from the same array.
        if (k != null && k[0].equals(label)) return k[1];
        // The label is copied once so the match and the cache key use the same value even if the
        // field changes meanwhile.
        String a = null, label = this.label;
        Matcher m = ALT.matcher(label);
        if (m.find()) {
            String t = m.group(1).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            // The order of checks matters: "next gen stats" gives "Prime Vision". Text is reduced
            // to lowercase letters and digits, so "Peyton & Eli" becomes "peytoneli".
            a = t.startsWith("primevision") || t.startsWith("nextgen") ? "Prime Vision"
                    : t.startsWith("manning") || t.startsWith("peyton") ? "ManningCast"
                    : t.startsWith("nick") || t.startsWith("slime") || t.startsWith("kids") ? "Kids broadcast"
                    : t.startsWith("funday") || t.startsWith("toystory") || t.startsWith("simpsons") ? "Animated broadcast"
                    : t.startsWith("bird") || t.startsWith("all22") || t.startsWith("skycast") || t.startsWith("coach") ? "All-22 view"
                    : t.startsWith("dudeperfect") ? "Dude Perfect"
                    : t.startsWith("fieldpass") ? "Field Pass" : "Alternate broadcast";
        }
        // A null result is cached too, so labels with no variant are not scanned again.
        altKnown = new String[]{label, a};
        return a;
    }

    /** Identity key: provider and url together. */
    public String id() { return provider + "|" + url; }

    /** One watchable event: provider, lineup, and the stream records. */
    public static final class Feed {
        public final String provider;
        public String title = "", category = "";
        public long start, end;
        public boolean live;
        public boolean channelList;          // a channel, not an event
        public final ArrayList<Candidate> streams = new ArrayList<>();

        // Enriched lazily and memoised.
        public boolean sorted; public String sport, event;
        public String teamA, teamB;          // when both are set, sides() uses them instead of splitting the title
        public boolean sided; public String[] sides;

        public Feed(String provider) { this.provider = provider; }

        public synchronized String[] sides() {
            // Computed only once. Later changes to teamA, teamB or title are not seen.
            if (!sided) { sided = true; sides = (teamA != null && teamB != null)
                    ? new String[]{teamA, teamB} : Text.sides(title); }
            return sides;
        }
        public synchronized void sort() {
            // Runs only once. Later changes to category or title are not seen.
            if (sorted) return;
            sorted = true;
            sport = Sports.teamSport(category);
            event = Sports.eventGroup(category, title);
        }
    }
}
