/*
 * Pairs a random per-playback UUID with its game and an attempts counter. It also offers patterns
 * for public game ids and broadcast channel names, and a SHA-256 helper keeping the first 24
 * characters of Text.hex.
 */
package app.dalnevia.sports;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.regex.Pattern;

public final class PlaybackIdentity {
 /**
  * Matches a bare number of up to 24 digits or one with a short lowercase prefix, such as
  * "league:12345".
  */
 public static final Pattern PUBLIC_GAME = Pattern.compile(
  "(?:[a-z0-9_-]{1,24}:)?[0-9]{1,24}");
 public static final Pattern CHANNEL = Pattern.compile(
  "(?i)(?:ESPN(?:[2-9U+]| NEWS| NETWORK)?|FS[12]|FOX(?: SPORTS [12])?|ABC|"
  + "CBS(?: SPORTS NETWORK)?|NBC|TNT|TBS|TRUTV|NBA(?: TV| LEAGUE PASS)?|"
  + "NHL(?: NETWORK)?|NFL(?: NETWORK| REDZONE)?|MLB(?: NETWORK)?|"
  + "ACC NETWORK|SEC NETWORK|BIG TEN NETWORK|BTN|YES|TSN|SPORTSNET)"
  + "(?:[ -][0-9]{1,3})?");
 public final String playbackId = UUID.randomUUID().toString(), game;
 public int attempts;

 public PlaybackIdentity(String game) {
  this.game = game;
 }

 public static String hash(String value) {
  try {
   return Text.hex(MessageDigest.getInstance("SHA-256")
    .digest(value.getBytes(StandardCharsets.UTF_8))).substring(0, 24);
  } catch (NoSuchAlgorithmException ex) {
   // Rethrown unchecked because Java platforms are required to provide SHA-256.
   throw new IllegalStateException(ex);
  }
 }
}
