/*
 * Finds a condensed replay of a game and builds playable clip data for ok.ru videos. find reaches
 * the game's replay page through page and ours, takes the button after the "Condensed Game"
 * heading, follows it to an ok.ru embed and checks the video's length through meta. clip turns a
 * video id into an HLS address, or an MP4 address when there is no HLS, and every failure in find
 * ends in null.
 */
package app.dalnevia.sports;

import android.util.Log;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Condensed {
    /**
     * Flag 32 is DOTALL, so the up to 400 characters between the link and its OK label may span
     * lines; the lazy count stops at the first OK label and cannot cross a closing </a>.
     */
    public static final Pattern BUTTON = Pattern.compile("<a class=\"su-button[^\"]*\" href=\"(https?://[^\"]+)\"[^>]*>(?:(?!</a>).){0,400}?>OK</span></a>", 32);
    public static final Pattern FRAME = Pattern.compile("<iframe[^>]+src=\"(?:https?:)?//ok\\.ru/videoembed/(\\d+)");
    public static final Pattern OPTIONS = Pattern.compile("data-options=\"([^\"]+)\"");
    public static final Pattern TITLE = Pattern.compile("<title>([^<]*)</title>");
    /**
     * Quality names in order of preference for the MP4 fallback in clip.
     */
    public static final String[] BEST = {"full", "hd", "sd", "low"};

    public static JSONObject find(Schedule.Game g) {
        if (!Control.highlights().optBoolean("condensed", true)) return null;
        // Games without a positive week number and postseason games are not looked up.
        if (g.week <= 0 || g.postseason) return null;
        try {
            String[] game = page(g);
            if (game == null) return null;
            // the condensed game's button follows its heading on the replay page
            int heading = game[1].indexOf("Condensed Game");
            if (heading < 0) return null;
            // Searching only the 4000 characters after the heading keeps a button from another
            // section from matching.
            Matcher button = BUTTON.matcher(game[1].substring(heading, Math.min(game[1].length(), heading + 4000)));
            if (!button.find()) return null;
            Matcher embed = FRAME.matcher(Http.page(button.group(1), Collections.singletonMap("Referer", game[0]), 12000).body);
            if (!embed.find()) return null;
            JSONObject media = meta(embed.group(1)).optJSONObject("movie");
            int seconds = media == null ? 0 : media.optInt("duration");
            // only a video of a condensed game's length (20 to 110 minutes) counts
            if (seconds < 1200 || seconds > 6600) return null;
            Telemetry.count("highlights.condensed.found");
            return Qr.of("kind", "ok", "label", "Condensed game", "title", g.away.nickname + " at " + g.home.nickname, "duration", seconds, "ok", embed.group(1));
        } catch (Exception e) {
            Log.i("DalneviaCondensed", g.id + ": " + e);
            return null;
        }
    }

    public static JSONObject clip(String videoId, String title) throws IOException, JSONException {
        JSONObject metadata = meta(videoId);
        JSONObject movie = metadata.optJSONObject("movie");
        JSONObject clip = Qr.of("title", title, "duration", movie == null ? 0 : movie.optInt("duration"), "agent", Http.userAgent);
        String hls = metadata.optString("hlsManifestUrl", "");
        if (!hls.isEmpty()) {
            Qr.put(clip, "hls", hls);
            return clip;
        }
        JSONArray videos = metadata.optJSONArray("videos");
        // The outer loop runs over the preferences, so a "full" entry anywhere in the list wins
        // over any "hd"; entries with an empty url are skipped, and if nothing matches the method
        // throws.
        for (String name : BEST)
            for (int i = 0; videos != null && i < videos.length(); i++) {
                JSONObject v = videos.optJSONObject(i);
                if (v != null && name.equals(v.optString("name")) && !v.optString("url").isEmpty()) {
                    Qr.put(clip, "mp4", v.optString("url"));
                    return clip;
                }
            }
        throw new IOException("no streams");
    }

    public static JSONObject meta(String id) throws IOException, JSONException {
        String body = Http.page("https://ok.ru/videoembed/" + id, null, 12000).body;
        Matcher m = OPTIONS.matcher(body);
        if (!m.find()) throw new IOException("no player");
        // The data-options value goes through Text.unescape before it is parsed as JSON and read
        // down to flashvars.metadata.
        Object fv = new JSONObject(Text.unescape(m.group(1))).getJSONObject("flashvars").opt("metadata");
        return fv instanceof JSONObject ? (JSONObject) fv : new JSONObject(String.valueOf(fv)); // the metadata comes either as an object or as a JSON string
    }

    public static String[] page(Schedule.Game g) throws IOException {
        String home = slug(g.home.name), away = slug(g.away.name), day;
        DateFormat fmt = new SimpleDateFormat("MMMM-d-yyyy", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        // Dates are formatted in New York time and lower-cased, so the day in the address is the
        // US calendar day of the kickoff.
        day = fmt.format(new Date(g.start)).toLowerCase(Locale.US);
        String title = away + "-vs-" + home;
        // The week is zero-padded to two digits, so week 5 gives "nfl-week-05".
        String exact = "https://nfl-video.com/" + title + "-full-game-replay-nfl-week-" + String.format(Locale.US, "%02d", g.week) + "-" + day;
        try {
            String body = Http.page(exact, null, 12000).body;
            // The page counts only when its title names both teams; an HttpFailure falls through
            // to the search.
            if (ours(body, g)) return new String[] {exact, body};
        } catch (HttpFailure ignored) {}
        // fall back to searching the home team's list of replays
        String home_page = "https://nfl-video.com/" + home + "-full-game-replays";
        // The title and day are quoted so any regex characters in them match literally, and the
        // site prefix is optional so relative links match too.
        Matcher article = Pattern.compile("href=\"(?:https://nfl-video\\.com)?/(" + Pattern.quote(title) + "-full-game-replay[^\"]*" + Pattern.quote(day) + ")\"").matcher(Http.page(home_page, null, 12000).body);
        if (!article.find()) return null;
        String url = "https://nfl-video.com/" + article.group(1);
        String body = Http.page(url, null, 12000).body;
        return ours(body, g) ? new String[] {url, body} : null;
    }

    public static boolean ours(String body, Schedule.Game g) {
        Matcher m = TITLE.matcher(body);
        String title = m.find() ? Text.unescape(m.group(1)) : "";
        return title.contains(g.away.name) && title.contains(g.home.name);
    }

    public static String slug(String name) {
        // Lower-cases the name, drops ampersands, collapses other character runs into one dash and
        // trims dashes at the ends, so "Team & Co. 49" becomes "team-co-49".
        return name.toLowerCase(Locale.US).replace("&", "").replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }
}
