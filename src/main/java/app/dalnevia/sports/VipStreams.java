/*
 * Handles one stream source on a fixed host: validates embed URLs, turns a JSON game list into
 * feeds with one candidate each, and reads the event id back from that candidate's URL. Every URL
 * check demands https with no user info, port or query.
 */
package app.dalnevia.sports;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class VipStreams {
  /**
   * Captures a data-primary path in either quote style.
   */
  public static final Pattern PRIMARY = Pattern.compile("\\bdata-primary\\s*=\\s*[\"'](/play/live/s1/live/[a-zA-Z0-9_/-]+)[\"']");
  /**
   * One to twelve digits with no leading zero, so 0042 and 1234567890123 fail.
   */
  public static final Pattern ID = Pattern.compile("[1-9][0-9]{0,11}");

  /**
   * Accepts embed paths on any host except the fixed one and rebuilds the URL with a lowercased
   * host, e.g. Ex.Com becomes ex.com.
   */
  public static String canonical(String url) {
    try {
      URI uri = URI.create(url);
      return "https".equals(uri.getScheme())
          && uri.getHost() != null
          && uri.getUserInfo() == null
          && uri.getPort() == -1
          && uri.getQuery() == null
          && uri.getFragment() == null
          && !"vipstreams.pk".equals(uri.getHost().toLowerCase(Locale.ROOT))
          && uri.getPath().matches("/embed/[a-zA-Z0-9_/-]{1,300}")
          ? "https://" + uri.getHost().toLowerCase(Locale.ROOT) + uri.getPath() : null;
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * Returns the input unchanged only for /embed/live/ paths on the fixed host.
   */
  public static String embed(String url) {
    try {
      URI u = URI.create(url);
      return "https".equals(u.getScheme())
          && "vipstreams.pk".equals(u.getHost())
          && u.getPort() == -1
          && u.getUserInfo() == null && u.getQuery() == null
          && u.getFragment() == null
          && u.getPath().matches("/embed/live/[a-zA-Z0-9_/-]{1,300}")
              ? url : null;
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  /**
   * Requires a fragment, which parse always writes, and takes the id after the 17-character
   * /api/stream/live/ prefix, e.g. 123 from /api/stream/live/123#x.
   */
  public static String eventId(URI u) {
    if (!"https".equals(u.getScheme())
        || !"vipstreams.pk".equals(u.getHost())
        || u.getUserInfo() != null || u.getPort() != -1
        || u.getQuery() != null || u.getRawFragment() == null) {
      return null;
    }
    String path = u.getPath();
    String id = path != null && path.startsWith("/api/stream/live/")
        ? path.substring(17) : "";
    return ID.matcher(id).matches() ? id : null;
  }

  public static ArrayList parse(JSONArray games, long now)
      throws UnsupportedEncodingException {
    ArrayList feeds = new ArrayList();
    HashSet seen = new HashSet();
    // Reads at most 500 games and 20 sources each, and each game yields at most one feed.
    for (int i = 0; i < Math.min(500, games.length()); i++) {
      JSONObject game = games.optJSONObject(i);
      if (game == null) {
        continue;
      }
      String id = game.optString("id");
      String title = Text.clean(game.optString("title"));
      long  when = game.optLong("date");
      boolean always = game.optBoolean("alwaysLive");
      if (!ID.matcher(id).matches() || title.isEmpty()
          || title.length() > 500) {
        continue;
      }
      JSONArray sources = game.optJSONArray("sources");
      for (int j = 0; sources != null && j < Math.min(20, sources.length()); j++) {
        JSONObject source = sources.optJSONObject(j);
        if (source == null || !"live".equals(source.optString("source"))
            || !id.equals(source.optString("id"))) {
          continue;
        }
        // Unless alwaysLive, the date must lie between 36 hours before now and 3 days after, so a
        // date 48 hours old is dropped; a repeated id also ends the game.
        if (!always && (when <= 0 || when < now - 36 * 3600_000L
            || when > now + 3 * 86_400_000L) || !seen.add(id)) {
          break;
        }
        Candidate.Feed feed = new Candidate.Feed("ppv");
        feed.title = title;
        feed.category = game.optString("category") + " " + game.optString("league");
        feed.start = when;
        feed.channelList = always;
        // Live needs the live flag and either alwaysLive or a start not after now.
        feed.live = game.optBoolean("live") && (always || when <= now);
        // The URL carries the id for eventId, plus the date and URL-encoded title in the fragment;
        // naming UTF-8 forces the UnsupportedEncodingException.
        Candidate first = new Candidate(19, "ppv",
            "https://vipstreams.pk/api/stream/live/" + id + "#" + when
                + ":" + URLEncoder.encode(title, "UTF-8"));
        first.referer = "https://vipstreams.pk/";
        first.label = Text.clean(game.optString("channel"));
        first.channel = always;
        first.channelName = always ? title : null;
        feed.streams.add(first);
        feeds.add(feed);
        break;
      }
    }
    return feeds;
  }

  /**
   * The deadline is on the System.nanoTime clock; leftover milliseconds round down, so 400
   * microseconds left throws, while 5.2 seconds left is capped at 3000.
   */
  public static int remaining(long deadline)
      throws IOException {
    long ms = (deadline - System.nanoTime()) / 1_000_000L;
    if (ms <= 0) {
      throw new IOException("VIPStreams player lookup timed out");
    }
    return (int) Math.min(3000L, Math.max(1L, ms));
  }
}
