/*
 * Turns live YouTube broadcasts from a fixed set of channels into basketball game feeds. fetch
 * reads each channel's live listing through Chip.live and screens titles with gameTitle. It
 * consults the shared audits record for earlier verdicts and fetches at most three watch pages per
 * channel within one deadline. For each page, object cuts out the embedded player-response JSON
 * and feed checks it and splits the title into two teams. Verdicts are noted in audits under video
 * id plus listed title, so a retitled stream is checked again.
 */
package app.dalnevia.sports;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Conservative allowlist for live NCAA men's-basketball public broadcasts. */
public abstract class OfficialYouTube {
 /**
  * Allowlist checked by feed against the page's channelId; the fourth entry gets extra title,
  * category and language rules in feed and gameTitle.
  */
 public static final List<String> CHANNELS = Arrays.asList(
  "UC9by2xjmM_ldmvIwYrARCDg",
  "UCtxdtF8iCxZw593FSUIPrxg",
  "UCNhXFvQZhPDjvq1-ykn6i8g",
  "UCuEacOz-QkHJk26W0jD1okg");
 /**
  * ID matches exactly 11 characters from letters, digits, '_' and '-'; SIDES needs whitespace on
  * both sides of "v", "vs", "v." or "versus"; LANGUAGE accepts "en" alone or followed by '-', '_'
  * or '.' and anything.
  */
 public static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{11}"),
  SHOWDOWN_PREFIX = Pattern.compile("(?i)^\\s*Showdown in St\\. Pete:\\s*"),
  MENS_SUFFIX = Pattern.compile("(?i)\\s+Men['’]s Basketball\\s*$"),
  MENS_PART = Pattern.compile("(?i)^\\s*(?:NCAA\\s+)?Men['’]s\\s+(?:College\\s+)?Basketball\\s*$"),
  MENS_PREFIX = Pattern.compile("(?is)^\\s*MEN['’]S BASKETBALL:.*"),
  NON_GAME = Pattern.compile("(?i)\\b(audio[- ](?:only|commentary)|radio|pre[- ]?game|"
  + "post[- ]?game|press conference|warm[- ]?ups?|practice|mix(?:tape)?|workout|"
  + "commentary[- ]only|watch[- ]party|simulations?|condensed[- ](?:game|broadcast|replay)|"
  + "football|soccer|volleyball)\\b"),
  TALK = Pattern.compile("(?i)\\b(highlights?|recap(?:ping)?|reaction|preview|podcast|"
  + "watch[- ]?along|after dark|replays?|re[- ]?runs?|women(?:['’]s|s)?|girls?|wbb)\\b"),
  VERSUS = Pattern.compile("(?i)\\b(vs?\\.?|versus)\\b"),
  HEADER = Pattern.compile("(?i)^\\s*MEN['’]S BASKETBALL:\\s*"),
  LIVE_TAG = Pattern.compile("(?i)^\\s*(?:\\x{1F534}\\s*)?live\\s*[:\\-]\\s*"),
  SIDES = Pattern.compile("(?i)\\s+(?:vs?\\.?|versus)\\s+"),
  LANGUAGE = Pattern.compile("(?i)en(?:[-_.].*)?");
 /**
  * Shared across fetch calls and keyed by video id plus listed title; built with 30 * 60000 ms,
  * that is 30 minutes.
  */
 public static final SyncCore.House audits = new SyncCore.House(30 * 60000L);

 /* Parses a watch page's player response; no network access. */
 public static Candidate.Feed feed(String id, JSONObject video, long observed) {
  JSONObject details = video.optJSONObject("videoDetails");
  JSONObject microformat = video.optJSONObject("microformat");
  JSONObject panel = microformat == null ? null : microformat.optJSONObject(
   "playerMicroformatRenderer");
  JSONObject live = panel == null ? null : panel.optJSONObject("liveBroadcastDetails");
  JSONObject playable = video.optJSONObject("playabilityStatus");
  // Rejects unless the id has the right shape and equals videoId, the channel is allowlisted, and
  // playability is "OK". The category must be Sports or Entertainment, or People & Blogs for the
  // fourth channel only, since && binds tighter than ||. The stream must also be live now with no
  // endTimestamp.
  if (!ID.matcher(id).matches() || details == null || !id.equals(
   details.optString("videoId")) || !CHANNELS.contains(details.optString("channelId"))
   || playable == null || !"OK".equals(playable.optString("status"))
   || panel == null || !("Sports".equals(panel.optString("category"))
   || "Entertainment".equals(panel.optString("category"))
   || "UCuEacOz-QkHJk26W0jD1okg".equals(details.optString("channelId"))
   && "People & Blogs".equals(panel.optString("category"))) || live == null
   || !live.optBoolean("isLiveNow") || !live.optString("endTimestamp").isEmpty()) {
   return null;
  }
  // A start of 0 is treated below as unparsable.
  long start = Official.time(live.optString("startTimestamp"), "yyyy-MM-dd'T'HH:mm:ssXXX", null);
  String title = details.optString("title"), channel = details.optString("channelId");
  // Start must fall from 6 hours before to 15 minutes after observation: observed 20:00 allows
  // 14:00 to 20:15, so 20:20 or 13:30 fail.
  if (start == 0 || start > observed + 15 * 60000L || start < observed - 6 * 3600000L
   || !gameTitle(channel, title)) return null;
  String teams = title;
  // Fourth channel only: the broadcast must already have started and every declared default
  // language must be English. Its title is also trimmed before the team split.
  if ("UCuEacOz-QkHJk26W0jD1okg".equals(channel)) {
   if (start > observed) return null;
   for (JSONObject source : new JSONObject[] {details, panel}) {
   String language = source.optString("defaultAudioLanguage");
   if (!language.isEmpty() && !LANGUAGE.matcher(language).matches()) return null;
   }
   JSONObject streams = video.optJSONObject("streamingData");
   JSONArray formats = streams == null ? null : streams.optJSONArray("adaptiveFormats");
   for (int i = 0; formats != null && i < formats.length(); i++) {
    JSONObject format = formats.optJSONObject(i);
    JSONObject track = format == null ? null : format.optJSONObject("audioTrack");
    if (track != null && track.optBoolean("audioIsDefault")) {
    String streamLanguage = track.optString("id");
    // Parsed as (non-empty id and not English) or display name not English, so an empty track id
    // still needs an English display name.
    if (!streamLanguage.isEmpty() && !LANGUAGE.matcher(streamLanguage).matches()
     || !"en".equals(Lang.of(track.optString("displayName")))) return null;
    }
   }
   // Example: "Showdown in St. Pete: Alpha vs Beta Men's Basketball | Live" becomes "Alpha vs
   // Beta".
   String descriptor = title.split("\\|", 2)[0];
   descriptor = SHOWDOWN_PREFIX.matcher(descriptor).replaceFirst("");
   descriptor = MENS_SUFFIX.matcher(descriptor).replaceFirst("");
   teams = descriptor;
  }
  // Takes text before the first '|', trims it, strips a leading "MEN'S BASKETBALL:" header, then a
  // "live:" tag, and splits once on the versus token. "MEN'S BASKETBALL: LIVE: Alpha vs. Beta | x"
  // yields "Alpha" and "Beta"; titles without the token return null.
  String[] side = SIDES.split(LIVE_TAG.matcher(HEADER.matcher(teams.split("\\|", 2)[0].trim()).replaceFirst(
   "")).replaceFirst(""), 2);
  if (side.length != 2) return null;
  Candidate.Feed feed = new Candidate.Feed("officialyoutube");
  feed.title = title;
  feed.category = "basketball";
  feed.start = start;
  feed.live = true;
  feed.teamA = side[0];
  feed.teamB = side[1];
  Candidate match = new Candidate(5, "officialyoutube", "https://www.youtube.com/watch?v=".concat(id));
  match.label = Text.clean("Official live broadcast");
  // Team A carries the "ncaab|" prefix and team B does not; sameMatch compares against exactly
  // this layout.
  match.officialTeamA = "ncaab|" + Text.key(feed.teamA);
  match.officialTeamB = Text.key(feed.teamB);
  feed.streams.add(match);
  return feed;
 }

 /**
  * Throws only when no channel listing could be read. Failed or empty channels are skipped, so a
  * result may be empty.
  */
 public static ArrayList fetch() throws IOException {
  ArrayList out = new ArrayList();
  /* One time budget shared by all watch-page fetches. */
  long deadline = SystemClock.elapsedRealtime() + 32000;
  int channelReads = 0;
  for (String channel : CHANNELS) {
   LinkedHashMap<String, String> live;
   try {
    live = Chip.live(channel);
   } catch (Exception ex) {
    Log.i("DalneviaSources", "official channel unavailable");
    continue;
   }
   ++channelReads;
   int detailLookups = 0;
   for (Map.Entry<String, String> listed : live.entrySet()) {
    String id = listed.getKey();
    // Refreshed for each entry because page fetches can take many seconds.
    long now = System.currentTimeMillis();
    if (!gameTitle(channel, listed.getValue())) continue;
    if (audits.refused(now, id + listed.getValue())) continue;
    Candidate.Feed checked = audits.passed(now, id + listed.getValue());
    if (checked != null) out.add(checked);
    // detailLookups only increments when no cached pass exists, thanks to short-circuit
    // evaluation. A failed fetch leaves no note, so the video is tried again on the next call.
    if (checked == null && detailLookups++ < 3) try {
    String html = Http.page("https://www.youtube.com/watch?v=" + id, null,
     Official.left(deadline)).body;
    JSONObject video = object(html);
    JSONObject were = video.optJSONObject("videoDetails");
    // The page's channelId must equal the listing's channel before feed runs, so a page reached
    // from one channel cannot pass under another.
    Candidate.Feed matched = were != null && channel.equals(were.optString(
     "channelId")) ? feed(id, video, now) : null;
    audits.note(id + listed.getValue(), matched, now);
    if (matched != null) out.add(matched);
    } catch (Exception ex) {}
   }
  }
  if (channelReads == 0) throw new IOException("Official channel listings unavailable");
  return out;
 }
 /**
  * Every title needs a versus token and no talk-show, replay or women's word. The second and third
  * channels require the whole title to start with "MEN'S BASKETBALL:". The fourth needs a men's
  * marker in the first '|' segment or any later segment, no non-game words, and English by
  * Lang.of; other allowlisted channels pass.
  */
 public static boolean gameTitle(String channel, String title) {
  if (TALK.matcher(title).find() || !VERSUS.matcher(title).find()) return false;
  if ("UCtxdtF8iCxZw593FSUIPrxg".equals(channel) || "UCNhXFvQZhPDjvq1-ykn6i8g".equals(channel))
   return MENS_PREFIX.matcher(title).matches();
  if (!"UCuEacOz-QkHJk26W0jD1okg".equals(channel)) return true;
  String[] parts = title.split("\\|");
  boolean men = false;
  for (int i = 1; i < parts.length; ++i) men |= MENS_PART.matcher(parts[i]).matches();
  return (SHOWDOWN_PREFIX.matcher(parts[0]).find() || MENS_SUFFIX.matcher(parts[0]).find()
   || MENS_PREFIX.matcher(parts[0]).matches() || men) && !NON_GAME.matcher(title).find()
   && "en".equals(Lang.of(title));
 }
 /**
  * Finds the marker, then the first '{' after its 23 characters, and counts braces up to the
  * matching '}'. Braces inside quoted strings are ignored, with backslash escapes honoured. A
  * missing marker, no '{' or unbalanced braces throw IOException.
  */
 public static JSONObject object(String html) throws IOException, JSONException {
  int name = html.indexOf("ytInitialPlayerResponse");
  if (name < 0) throw new IOException("Missing public video metadata");
  int start = html.indexOf('{', name + 23), end = -1, depth = 0;
  boolean quoted = false, escaped = false;
  for (int i = start; start >= 0 && i < html.length(); ++i) {
   char c = html.charAt(i);
   if (quoted) {
   if (escaped) escaped = false;
   else if (c == '\\') escaped = true;
   else if (c == '"') quoted = false;
   continue;
   }
   if (c == '"') quoted = true;
   else if (c == '{') ++depth;
   else if (c == '}' && --depth == 0) { end = i; break; }
  }
  if (end < 0) throw new IOException("Incomplete public video metadata");
  return new JSONObject(html.substring(start, end + 1));
 }
 /**
  * Order-insensitive: a stream keyed for Alpha/Beta matches a feed listing Beta/Alpha.
  */
 public static boolean sameMatch(Candidate stream, Candidate.Feed feed) {
  if (feed == null || stream.officialTeamA == null || stream.officialTeamB == null)
   return false;
  String a = Text.key(feed.teamA), b = Text.key(feed.teamB);
  return stream.officialTeamA.equals("ncaab|" + a)
   && stream.officialTeamB.equals(b) || stream.officialTeamA.equals("ncaab|" + b)
   && stream.officialTeamB.equals(a);
 }
}
