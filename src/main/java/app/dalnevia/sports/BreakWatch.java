/*
 * Supplies HLS playlist parsers to the media player. Each wraps a standard `HlsPlaylistParser`
 * together with this object in a `Tube$$ExternalSyntheticLambda2` tagged 7. The class also holds
 * tag helpers for ad-break cues. `Cues` builds case-insensitive attribute patterns, `attribute`
 * pulls a value out with them, `date` turns ISO-style timestamps into epoch milliseconds, and
 * `bounded` checks a duration is plausible.
 */
package app.dalnevia.sports;

import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParserFactory;
import androidx.media3.exoplayer.upstream.ParsingLoadable$Parser;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BreakWatch implements HlsPlaylistParserFactory {
  public final SyncApi parsers = new SyncApi(9);
  public final TsTimestampRepair.Session timestampRepair;
  public final BreakWatch$1 remaining = new BreakWatch$1();
  public final HashMap dateRanges = new HashMap();
  public final ConcurrentHashMap.KeySetView open = ConcurrentHashMap.newKeySet();
  public volatile Set cued = Collections.emptySet();
  public SimpleDateFormat dateMillis;
  public SimpleDateFormat dateSeconds;

  public BreakWatch(TsTimestampRepair.Session timestampRepair) {
      this.timestampRepair = timestampRepair;
   }

  /**
   * Returns null when the attribute is absent, and otherwise the first value with outer whitespace
   * and one pair of enclosing quotes removed. For example, `CLASS="ad",DURATION=30` gives "ad" for
   * `Cues.CLASS` and "30" for `Cues.DURATION`.
   */
  public static String attribute(String text, Pattern pattern) {
      Matcher matcher = pattern.matcher(text);
      if (!matcher.find()) {
         return null;
      } else {
         String value = matcher.group(1).trim();
         if (value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
         }

         return value;
      }
   }

   @Override
   public final ParsingLoadable$Parser createPlaylistParser(HlsMultivariantPlaylist multivariantPlaylist, HlsMediaPlaylist previousMediaPlaylist) {
      return new Tube$$ExternalSyntheticLambda2(this, new HlsPlaylistParser(multivariantPlaylist, previousMediaPlaylist), 7);
   }

   /**
    * Returns -1 for null or unparseable text.
    */
   public final long date(String text) {
      if (text == null) {
         return -1L;
      } else {
         // Both formatters are built together on first use, so checking `dateMillis` alone also
         // covers `dateSeconds`. Non-lenient parsing rejects out-of-range fields instead of
         // rolling them over.
         if (this.dateMillis == null) {
            this.dateMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
            this.dateMillis.setLenient(false);
            this.dateSeconds = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
            this.dateSeconds.setLenient(false);
         }

         long fallback = -1L;
         ParsePosition position = new ParsePosition(0);
         Date parsed = this.dateMillis.parse(text, position);
         long time = fallback;
         if (parsed != null) {
            time = fallback;
            // A parse that stops early, for instance at trailing junk, counts as a failure, so the
            // whole string must be consumed.
            if (position.getIndex() == text.length()) {
               time = parsed.getTime();
            }
         }

         // Retry without fractional seconds.
         if (time < 0L) {
            position = new ParsePosition(0);
            parsed = this.dateSeconds.parse(text, position);
            time = fallback;
            if (parsed != null) {
               time = fallback;
               if (position.getIndex() == text.length()) {
                  time = parsed.getTime();
               }
            }
         }

         return time;
      }
   }

   @Override
   public final ParsingLoadable$Parser createPlaylistParser() {
      return new Tube$$ExternalSyntheticLambda2(this, (HlsPlaylistParser)this.parsers.createPlaylistParser(), 7);
   }

   /**
    * Accepts durations in (0, 600] seconds, so 0 and 600.5 are rejected while 600 passes.
    */
   public static boolean bounded(double seconds) {
      return seconds > 0.0 && seconds <= 600.0;
   }

    public static abstract class Cues {
    	public static final Pattern ELAPSED = named("ElapsedTime");
    	public static final Pattern DURATION = named("DURATION");
    	public static final Pattern IN = named("SCTE35-IN");
    	public static final Pattern OUT = named("SCTE35-OUT");
    	public static final Pattern CLASS = named("CLASS");
    	public static final Pattern START = named("START-DATE");
    	public static final Pattern END = named("END-DATE");

    	// Case-insensitive match of NAME=value in an attribute list; group 1 is the value.
    	public static Pattern named(String name) {
    		// Flag 2 is `CASE_INSENSITIVE`. The name must open the list or follow a comma, so
    		// `named("DURATION")` finds "30.0" in `ID="x",DURATION=30.0` but skips
    		// `PLANNED-DURATION=30.0`. A quoted value may contain commas; an unquoted value ends
    		// at the next comma.
    		return Pattern.compile("(?:^|,)\\s*" + Pattern.quote(name) + "=(\"[^\"]*\"|[^,]*)", 2);
    	}
    }
}
