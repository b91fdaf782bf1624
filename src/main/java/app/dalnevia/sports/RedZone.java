package app.dalnevia.sports;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

// finds NFL RedZone streams among the listed feeds and offers them as a channel

public abstract class RedZone {
	public static final TimeZone EASTERN = TimeZone.getTimeZone("America/New_York");

	public static final Pattern NAMED = Pattern.compile("(?i)\\bred\\s*-?\\s*zone\\b"); // "red zone", "redzone" and "red-zone"
	public static final Pattern FOOTBALL = Pattern.compile("(?i)nfl|football"); // tells the football channel from other things titled this way
	public static final Pattern ELSEWHERE = Pattern.compile("(?i)\\b(?:uk|sky|bein|dazn|tsn|sportsnet|event|espn\\w*|fox|fs[12]|cbs|nbc|abc|tnt|tbs|prime|nfl\\s*network|nfln)\\b"); // channel names that mark a stream as another network's

	public static final ConcurrentHashMap<String, List<Schedule.Game>> windows = new ConcurrentHashMap<>();

	public static boolean is(Schedule.Game game) {
		return game != null && game.id != null && game.id.startsWith("ev:redzone:");
	}

	// add the English RedZone streams from the feeds as channel candidates, skipping ones already listed

	public static void listed(ArrayList<Candidate> into, List<Candidate.Feed> trays, long now) {
		// what is already listed, by id and by address
		HashSet<String> taken = new HashSet<>();
		// Ids and addresses share one set, so a stream matching either one is treated as already
		// listed.
		for (Candidate have : into) {
			taken.add(have.id());
			taken.add(have.url);
		}

		for (Candidate.Feed feed : trays) {
			// Channel-list feeds are skipped, and the title itself must name the red zone.
			if (feed.channelList || feed.title == null || !NAMED.matcher(feed.title).find())
				continue;

			// the title and category together, because the sport may be named in either
			if (!FOOTBALL.matcher(feed.title + " " + feed.category).find() || Text.network(feed.title) == null)
				continue;

			// unless live, a scheduled start must be no more than two hours ahead and no more than ten hours back
			if (feed.start > 0 && !feed.live && (feed.start > now + 2 * 3600000L || feed.start < now - 10 * 3600000L))
				continue;

			for (Candidate track : (ArrayList<Candidate>) feed.streams) {
				if (!"en".equals(track.lang))
					continue; // English streams only

				// the track's own channel name, else its label: one naming another network is skipped
				String voice = track.channelName != null && !track.channelName.isEmpty() ? track.channelName : track.label;
				// A name that also says red zone is kept even if it names another network, and an
				// empty name is kept.
				if (voice != null && !voice.isEmpty() && !NAMED.matcher(voice).find() && ELSEWHERE.matcher(voice).find())
					continue;

				// add() returns false for an id already taken. The address is recorded only once
				// the stream is accepted.
				if (taken.contains(track.url) || !taken.add(track.id()))
					continue; // the same stream listed twice

				taken.add(track.url);
				// A copy is listed, so the feed's own candidate is left unchanged.
				Candidate copy = new Candidate(track.kind, track.provider, track.url);
				copy.referer  = track.referer;
				copy.label    = track.label == null || track.label.isEmpty() ? "NFL RedZone" : track.label;
				copy.lang     = track.lang;
				copy.hd       = track.hd;
				copy.heightHint = track.heightHint;
				copy.viewers  = track.viewers;
				copy.agent    = track.agent;
				copy.channel  = true;
				copy.channelName = "NFL RedZone";
				into.add(copy);
			}
		}
	}

}
