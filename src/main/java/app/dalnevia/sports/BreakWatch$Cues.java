package app.dalnevia.sports;

import java.util.regex.Pattern;

public abstract class BreakWatch$Cues {
	public static final Pattern ELAPSED = named("ElapsedTime");
	public static final Pattern DURATION = named("DURATION");
	public static final Pattern IN = named("SCTE35-IN");
	public static final Pattern OUT = named("SCTE35-OUT");
	public static final Pattern CLASS = named("CLASS");
	public static final Pattern START = named("START-DATE");
	public static final Pattern END = named("END-DATE");
 
	// Case-insensitive match of NAME=value in an attribute list; group 1 is the value.
	public static Pattern named(String name) {
		// The leading "(?:^|,)" keeps "DURATION" from matching inside "PLANNED-DURATION"; an
		// unquoted value runs to the next comma.
		return Pattern.compile("(?:^|,)\\s*" + Pattern.quote(name) + "=(\"[^\"]*\"|[^,]*)", 2);
	}
}
