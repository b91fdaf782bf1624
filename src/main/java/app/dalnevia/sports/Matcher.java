package app.dalnevia.sports;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Decides how well listing text names a team, shared by the matching code.
 */
public abstract class Matcher {

	/** A poll ranking ("#5", "No. 5", "(5)") in front of a team name. */
	public static final Pattern COLLEGE_RANK =
			Pattern.compile("^\\s*(?:(?:#|[Nn][Oo]\\.?\\s*)?(?:[1-9]|1[0-9]|2[0-5])|"
					+ "\\((?:[1-9]|1[0-9]|2[0-5])\\))\\s+(?=[A-Za-z])");

	// Words in school naming conventions; they say nothing about the place itself.
	public static final HashSet< String > NAMING =
			new HashSet<>(Arrays.asList("university", "univ", "college", "of"));

	// US states keyed by full name, short form and 2-letter code, each mapping to the 2-letter code.
	public static final HashMap< String, String > STATES = new HashMap<>();

	static {
		// Short forms ("calif", "tenn") are listed after the full names and only add keys; they
		// never change the code a full name maps to.
		for (String entry : new String[] {"alabama al", "alaska ak", "arizona az", "arkansas ar", "california ca",
				"colorado co", "connecticut ct", "delaware de", "florida fl", "georgia ga", "hawaii hi", "idaho id",
				"illinois il", "indiana in", "iowa ia", "kansas ks", "kentucky ky", "louisiana la", "maine me",
				"maryland md", "massachusetts ma", "michigan mi", "minnesota mn", "mississippi ms", "missouri mo",
				"montana mt", "nebraska ne", "nevada nv", "new hampshire nh", "new jersey nj", "new mexico nm",
				"new york ny", "north carolina nc", "north dakota nd", "ohio oh", "oklahoma ok", "oregon or",
				"pennsylvania pa", "rhode island ri", "south carolina sc", "south dakota sd", "tennessee tn",
				"texas tx", "utah ut", "vermont vt", "virginia va", "washington wa", "west virginia wv",
				"wisconsin wi", "wyoming wy", "calif ca", "fla fl", "tenn tn", "mass ma", "minn mn", "wis wi",
				"wash wa"}) {

			// Splits at the last space so two-word names such as "new hampshire nh" keep both
			// words as the key.
			int split = entry.lastIndexOf(' ');
			STATES.put(entry.substring(0, split), entry.substring(split + 1));
			// The code is also mapped to itself, so a lookup by code returns the same value as a
			// lookup by name.
			STATES.put(entry.substring(split + 1), entry.substring(split + 1));
		}
	}

	// Written-out name prefixes and the campus abbreviation they stand for ("texas san antonio" = "ut san antonio")
	public static final String[][] CAMPUS = {

			{"texas", "ut"}, {"tennessee", "ut"}, {"north carolina", "unc"}, {"nc", "unc"},
			{"massachusetts", "umass"}, {"california", "uc"}, {"louisiana", "ul"}, {"csu", "cal state"}
	};
	// Words after a state that keep a name from being read as a "u" + initials campus acronym.
	public static final HashSet< String > NOT_CAMPUS = new HashSet<>(Arrays.asList("state", "tech", "southern",
			"northern", "eastern", "western", "central", "christian", "a", "and", "wesleyan", "baptist",
			"lutheran", "college", "university", "of"));

	// A name ending in a parenthetical: "before (inner)".
	public static final Pattern BRACKETS = Pattern.compile("^(.*?)\\s*\\(([^)]+)\\)\\s*$");

	// Alternative spellings already derived for a raw name.
	public static final java.util.concurrent.ConcurrentHashMap< String, List< String > > SPELLED =
			new java.util.concurrent.ConcurrentHashMap<>();

	public static final Pattern WOMEN =
			Pattern.compile("\\b(?:women(?:['’]?s)?|womens|ncaaw|collegewomen)\\b", Pattern.CASE_INSENSITIVE);
	public static final Pattern MEN =
			Pattern.compile("\\b(?:men(?:['’]?s)?|mens|ncaam|ncaab|collegemen)\\b", Pattern.CASE_INSENSITIVE);

	public static final Pattern TITLE_GENDER_LABEL = Pattern.compile(
			"\\b(?:ncaam|ncaab|ncaaw)\\b|(?:women(?:['\u2019]?s)?|men(?:['\u2019]?s)?)\\s+(?:college\\s+)?"
					+ "(?:basketball|football)|(?:ncaa|college)\\s*(?:women(?:['\u2019]?s)?|men(?:['\u2019]?s)?)",
			Pattern.CASE_INSENSITIVE);

	/** Whether word occurs in text as whole space-separated words.
	 */
	public static boolean contains(String text, String word) {

		int at = text.indexOf(word);

		while (at >= 0) {

			if ((at == 0 || text.charAt(at - 1) == ' ')
					&& (at + word.length() == text.length() || text.charAt(at + word.length()) == ' ')) {
				return true;
			}

			// Steps one character past the miss rather than past the word, so a later occurrence
			// with proper space boundaries is still found.
			at = text.indexOf(word, at + 1);
		}

		return false;
	}

	/** Gender a listing names: 1 women, 2 men, -1 both, 0 neither.
	 */
	public static int listingGender(String title) {

		if (title == null) {
			return 0;
		}

		boolean w = Matcher.WOMEN.matcher(title).find();
		boolean m = Matcher.MEN.matcher(title).find();

		return w && m ? -1 : w ? 1 : m ? 2 : 0;
	}

	/** Share of the name's significant words that appear in the raw text.
	 */
	public static double overlap(String rawKey, String name) {

		HashSet< String > known = new HashSet<>();

		for (String word : words(Text.key(name))) {
			// Words under three letters are skipped unless all digits, so a number like "49" still
			// counts.
			if (!Matcher.COMMON.contains(word) && (word.length() >= 3 || digits(word))) {
				known.add(word);
			}
		}

		if (known.isEmpty()) {
			return 0;
		}

		HashSet< String > words = words(Text.key(rawKey));
		int hit = 0;

		for (String k : known) {
			if (words.contains(k)) {
				hit++;
			}
		}

		// For example, known {golden, state, warriors} with two found gives 2 / 3 = 0.667.
		return hit * 1.0 / known.size();
	}

	public static boolean digits(String w) {

		// An empty word, as split yields for doubled spaces, is not a number.
		if (w.isEmpty()) {
			return false;
		}

		for (int i = 0; i < w.length(); i++) {
			if (w.charAt(i) < '0' || w.charAt(i) > '9') {
				return false;
			}
		}

		return true;
	}

	/** Words too common in event titles to tell events apart.
	 */
	public static final HashSet< String > COMMON = new HashSet<>(Arrays.asList("of", "at", "in", "and",
			"presented", "by", "championship", "championships", "cup", "series", "grand", "prix", "tour", "open",
			"race", "nascar", "indycar", "pga", "ufc", "fight", "night", "vs", "v", "live", "golf", "f1",
			"formula", "1", "main", "card", "event", "round", "final", "2025", "2026", "2027"
			));

	/** How well the title names the team, from 0 to 1. In strict mode a leading poll ranking is dropped and
	 *  derived spellings of the name are tried as well.
	 */
	public static double team(String title, Schedule.Team team, boolean strict) {

		String rawPart = title;

		if (strict && title != null) {
			int length = title.length();
			int at = 0;

			while (at < length && Character.isWhitespace(title.charAt(at))) {
				at++;
			}
			if (at != length) {

				char first = title.charAt(at);
				char second = at + 1 < length ? title.charAt(at + 1) : 0;
				// "No" must be followed by a non-letter, so "Notre Dame" or "Nova" are not treated
				// as a ranking.
				boolean ranking = ((first == 'N' || first == 'n') && (second == 'o' || second == 'O')
						&& at + 2 < length && !Character.isLetter(title.charAt(at + 2)));

				// The cheap first-character test only gates the regex; COLLEGE_RANK decides what
				// is removed.
				if (first == '#' || ranking || first == '(' || (first >= '1' && first <= '9')) {
					rawPart = Matcher.COLLEGE_RANK.matcher(title).replaceFirst("");
				}
			}
		}

		String part = Text.key(rawPart);

		if (part.isEmpty() || team == null) {
			return 0;
		}

		double best = fits(part, team, strict);

		// Derived spellings are tried only when the title itself fits nothing.
		if (best <= 0 && strict) {
			// Keyed by the title after rank removal but before normalizing.
			List< String > spellings = Matcher.SPELLED.get(rawPart);

			if (spellings == null) {
				spellings = new ArrayList<>(2);

				// The parenthetical and the text before it, each on its own, unless the parenthetical is a state
				java.util.regex.Matcher parenthesized = Matcher.BRACKETS.matcher(rawPart);

				if (parenthesized.matches()) {
					String inner = Text.key(parenthesized.group(2));
					String before = Text.key(parenthesized.group(1));

					if (!inner.isEmpty() && !Matcher.STATES.containsKey(inner)) {
						spellings.add(inner);
					}
					if (!before.isEmpty()) {
						spellings.add(before);
					}
				}
				// A written-out prefix replaced by its campus abbreviation
				String rawText = Text.key(rawPart);

				for (String[] campus : Matcher.CAMPUS) {
					// The trailing space keeps a prefix from matching the start of a longer word.
					if (rawText.startsWith(campus[0] + " ")) {
						spellings.add(Text.key(campus[1] + rawText.substring(campus[0].length())));
					}
				}
				// A short name led by a state becomes "u" plus the initials of all its words
				String[] parts = rawText.split(" ");
				// Number of leading words taken by the state; 0 means no acronym is built.
				int perhaps = 0;

				if (Matcher.STATES.containsKey(parts[0])) {
					perhaps = 1;
				} else if (parts.length > 2 && Matcher.STATES.containsKey(parts[0] + " " + parts[1])) {
					perhaps = 2;
				}

				// Needs at least one word after the state and at most four words in all.
				boolean rest = perhaps > 0 && parts.length > perhaps && parts.length <= 4;

				for (int i = perhaps; rest && i < parts.length; i++) {
					if (Matcher.NOT_CAMPUS.contains(parts[i]) || digits(parts[i])) {
						rest = false;
					}
				}
				if (rest) {
					StringBuilder acronym = new StringBuilder("u");

					// Every word contributes its initial, the state words included: "texas el
					// paso" gives "utep".
					for (String word : parts) {
						acronym.append(word.charAt(0));
					}
					spellings.add(Text.key(acronym.toString()));
				}
				// Bounded cache
				if (Matcher.SPELLED.size() > 20_000) {
					// The whole cache is dropped at once and later entries are rebuilt on demand.
					Matcher.SPELLED.clear();
				}
				Matcher.SPELLED.put(rawPart, spellings);
			}

			for (String spelling : spellings) {
				// Capped at 0.85 so a derived spelling never scores as high as a direct match.
				best = Math.max(best, Math.min(0.85, fits(spelling, team, true)));
			}
		}

		return best;
	}

	/** How well a normalized title fits the team's names. Strict mode compares against the team's location
	 *  as a school name; otherwise the nickname and the words of the full name are used.
	 */
	public static double fits(String title, Schedule.Team team, boolean strict) {

		String name = Text.key(team.name);
		String nick = Text.key(team.shortName);
		String nickname = Text.key(team.nickname);
		String acronym = team.abbr == null ? "" : team.abbr.toLowerCase(java.util.Locale.ROOT);

		if (title.equals(name) || title.equals(nick) || title.equals(acronym)
				|| title.equals(Text.key(team.location + " " + team.nickname))) {
			return 1;
		}

		if (strict) {

			if (!acronym.isEmpty() && !nickname.isEmpty()) {

				// Abbreviation followed by the nickname
				if (title.length() == acronym.length() + 1 + nickname.length()
						&& title.startsWith(acronym + " ") && title.endsWith(nickname)) {
					return 1;
				}
			}

			String place = Text.key(team.location);
			// The location without a trailing " (xx)" state
			String bare = team.location == null ? null : team.location;
			// Only a suffix of exactly five characters, space, bracket, two characters, bracket,
			// is removed: "Miami (OH)" becomes "Miami".
			if (bare != null && bare.length() > 5 && bare.endsWith(")") && bare.startsWith(" (", bare.length() - 5)) {
				bare = bare.substring(0, bare.length() - 5);
			}

			String stateKey = Text.key(bare);
			int bracketOpen = team.location == null ? -1 : team.location.lastIndexOf('(');
			// Takes the text from the last bracket, letters and spaces only, so "(OH)" and
			// "(Ohio)" both give "oh"; anything that is not a state gives null.
			String state = bracketOpen < 0 ? null : Matcher.STATES.get(
					team.location.substring(bracketOpen).toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z ]", "").trim());

			double score = school(title, place, nickname, state);

			// The location without its state is tried only when it differs from the full location.
			if (score > 0 || stateKey.equals(place)) {
				return score;
			}

			return school(title, stateKey, nickname, state);
		}

		// The nickname as whole words anywhere in the title
		if (nickname.length() >= 4 && contains(title, nickname)) {
			return 0.9;
		}

		// The title as whole words of the team name, if it has a word of at least four letters
		HashSet< String > words = words(title);

		// Here the title must appear as whole words inside the team name, not the other way round.
		if (name.length() >= 4 && contains(name, title)) {
			int longest = 0;

			for (String word : words) {
				longest = Math.max(longest, word.length());
			}
			if (longest >= 4) {
				return 0.75;
			}
		}

		HashSet< String > nameWords = words(name);
		HashSet< String > shared = new HashSet<>(words);
		shared.retainAll(nameWords);

		// For example, {golden, state} against {golden, state, warriors} shares 2 of 3 words,
		// 0.667 ≥ 0.6, giving 0.7.
		return shared.size() * 1.0 / Math.max(words.size(), nameWords.size()) >= 0.6 ? 0.7 : 0;
	}

	/** How well text containing the school name names that school: the words left over may only be the
	 *  nickname, naming words or a state agreeing with the team's own state.
	 */
	public static double school(String text, String school, String nickname, String state) {

		if (!school.isEmpty() && contains(text, school)) {

			HashSet< String > left = new HashSet<>(words(text));

			left.removeAll(words(school));

			boolean close = left.isEmpty();

			left.removeAll(words(nickname));

			if (left.isEmpty()) {
				// The school name plus the nickname scores above the school name alone.
				return close ? 0.85 : 0.95;
			}

			left.removeAll(Matcher.NAMING);

			if (left.isEmpty()) {
				return 0.8;
			}
			// One or two leftover words that name a state
			String place = null;

			if (left.size() == 1) {
				place = Matcher.STATES.get(left.iterator().next());

			} else if (left.size() == 2) {
				Iterator< String > placeWords = left.iterator();
				String first = placeWords.next();
				String second = placeWords.next();

				// The set has no order, so both word orders are tried.
				place = Matcher.STATES.get(first + " " + second);

				if (place == null) {
					place = Matcher.STATES.get(second + " " + first);
				}
			}

			// With no known team state, any state word is accepted.
			return place != null && (state == null || state.equals(place)) ? 0.8 : 0;
		}

		return 0;
	}

	/** Calendar day of week of the night football slot a label names (5 Thursday, 1 Sunday, 2 Monday),
	 *  or 0 when it names none.
	 */
	public static int slot(String label) {

		String text = label == null ? "" : label;
		java.util.regex.Matcher m = Matcher.SLOT.matcher(text);

		if (!m.find()) {
			return 0;
		}

		// Group 1 holds the written-out day and group 2 the abbreviation letter; only the first
		// letter is used.
		char day = Character.toLowerCase((m.group(1) != null ? m.group(1) : m.group(2)).charAt(0));

		// Values follow java.util.Calendar day-of-week numbering.
		return day == 't' ? 5 : day == 's' ? 1 : 2;
	}

	/** "Thursday Night Football"/"TNF", "Sunday Night Football"/"SNF" and "Monday Night Football"/"MNF".
	 */
	public static final Pattern SLOT = Pattern.compile(
			"(?i)\\b(?:(thu|sun|mon)[a-z]*\\s+night\\s+football|(t|s|m)nf)\\b");

	// A standalone number of up to four digits
	public static final Pattern NUMBER = Pattern.compile("\\b\\d{1,4}\\b");

	public static HashSet< String > words(String key) {

		// Split on single spaces; repeated words collapse into one entry.
		return new HashSet<>(Arrays.asList(key.split(" ")));
	}

}
