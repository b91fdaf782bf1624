/*
 * Turns the public event and channel listings of a stream listing service into Candidate.Feed
 * entries, and later checks a fetched watch item against the candidate built for it. shaped()
 * tells whether a response body has the structure expected for its path. parse() filters listing
 * items through publicItem(), validMediaPage() and start(), and builds each candidate's address
 * from HOSTS[0] and the item's slug. It records the normalised name and the start time in
 * officialTeamA and officialTeamB, and checkedItem() later requires the fetched item to match
 * both, taking the slug back out of the address with slug().
 */
package app.dalnevia.sports;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TimStreams listings: turns the public event and channel lists into feeds and checks a watch
 * item against the candidate it was listed as.
 */
public abstract class TimStreams
{
    public static final String[] HOSTS = {"https://tim-streams.com", "https://timstreams.co.rw"};
    /**
     * A slug starts with a letter or digit and has at most 240 characters of letters, digits,
     * underscores and hyphens; TIME accepts minute or second precision without a zone.
     */
    public static final Pattern SLUG = Pattern.compile("[a-zA-Z0-9][a-zA-Z0-9_-]{0,239}"),
            SELECTOR = Pattern.compile("stream=([0-9]{1,3})&name=(.*)"),
            TIME = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}(?::[0-9]{2})?");

    public static volatile ArrayList events = new ArrayList(), channels = new ArrayList();
    public static volatile long eventsAt, channelsAt;

    /**
     * Any body that is not a JSON object, or any other exception, counts as the wrong shape.
     */
    public static boolean shaped(String path, String body)
    {
        try
        {
            JSONObject root = new JSONObject(body);
            if (path.startsWith("/api/watch/"))
                return root.optJSONObject("item") != null
                        && root.optJSONObject("item").optJSONArray("streams") != null
                        && ("event".equals(root.optString("type")) || "channel".equals(root.optString("type")));
            return root.optJSONArray(path.endsWith("/channels") ? "channels" : "events") != null;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static ArrayList parse(JSONObject root, String refererHost, boolean channels, long now) throws IOException
    {
        JSONArray source = root.optJSONArray(channels ? "channels" : "events");
        if (source == null)
            throw new IOException("TimStreams listing schema changed");
        ArrayList candidates = new ArrayList();
        HashSet seen = new HashSet();
        // At most 1,000 listing items are read, and a slug already seen is skipped, so the first
        // item for each slug wins.
        for (int o = 0; o < source.length() && o < 1000; o++)
        {
            JSONObject item = source.optJSONObject(o);
            if (item == null || !publicItem(item))
                continue;
            String slug = item.optString("url"), name = Text.clean(item.optString("name"));
            if (!SLUG.matcher(slug).matches() || name.isEmpty() || !seen.add(slug))
                continue;
            // Channels take one language from their name and flag for all mirrors; events start
            // from "en" so each mirror's own name is checked.
            String fallback = channels ? Lang.of(name + " " + item.optString("flag")) : "en";
            String language = null;
            JSONArray mirrors = item.optJSONArray("streams");
            // an English mirror is preferred; otherwise the language of the last usable one is kept
            for (int i = 0; mirrors != null && i < mirrors.length() && i < 32; i++)
            {
                JSONObject mirror = mirrors.optJSONObject(i);
                if (mirror == null || !publicItem(mirror) || !validMediaPage(mirror.optString("url")))
                    continue;
                language = "en".equals(fallback) ? Lang.of(Text.clean(mirror.optString("name"))) : fallback;
                if ("en".equals(language))
                    break;
            }
            // Items without any usable mirror are dropped.
            if (language == null)
                continue;
            long start = channels ? 0 : start(item.optString("time"));
            // An event whose time does not parse is dropped; channels carry start 0.
            if (!channels && start == 0)
                continue;
            Candidate.Feed event = new Candidate.Feed("timstreams");
            event.title = name;
            JSONArray groups = root.optJSONArray("genres");
            String category = "";
            // The category is the matching genre's name, followed by the matching sub-genre's name
            // when there is one; with no matching genre it stays empty.
            for (int g = 0; groups != null && g < groups.length(); g++)
            {
                JSONObject group = groups.optJSONObject(g);
                if (group != null && group.optString("id").equals(item.optString("genre")))
                {
                    category = group.optString("name");
                    JSONArray subgroups = group.optJSONArray("sub_categories");
                    for (int s = 0; subgroups != null && s < subgroups.length(); s++)
                    {
                        JSONObject subgroup = subgroups.optJSONObject(s);
                        if (subgroup != null && subgroup.optString("id").equals(item.optString("sub_genre")))
                        {
                            category += " " + subgroup.optString("name");
                            break;
                        }
                    }
                    break;
                }
            }
            event.category = category;
            event.start = start;
            // Channels are always live; an event counts as live once its start is not after now.
            event.live = channels || start <= now;
            event.channelList = channels;
            Candidate candidate = new Candidate(18, "timstreams",
                    HOSTS[0] + (channels ? "/channel/" : "/watch/") + slug);
            candidate.referer = refererHost.replaceAll("/+$", "") + "/";
            candidate.officialTeamA = Text.key(name);
            // These two fields carry the name key and the start time that checkedItem() later
            // compares with the fetched item.
            candidate.officialTeamB = channels ? "channel" : Long.toString(start);
            candidate.channel = channels;
            candidate.channelName = channels ? name : null;
            candidate.label = channels ? name : "";
            candidate.lang = language;
            event.streams.add(candidate);
            candidates.add(event);
        }
        return candidates;
    }

    public static boolean publicItem(JSONObject item)
    {
        Boolean hidden = Boolean.FALSE;
        // An item is public only when "vip" is exactly false, "live" and "online" are not false,
        // and "ended" is not true; a missing "vip" therefore makes it non-public.
        return hidden.equals(item.opt("vip")) && !hidden.equals(item.opt("live"))
                && !hidden.equals(item.opt("online")) && !Boolean.TRUE.equals(item.opt("ended"));
    }

    public static boolean validMediaPage(String raw)
    {
        try
        {
            URI uri = new URI(raw);
            // Only http or https addresses with a host, no user info and no fragment are accepted;
            // any unparsable address is rejected.
            return ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))
                    && uri.getHost() != null && uri.getUserInfo() == null && uri.getFragment() == null;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static long start(String value)
    {
        if (value == null || !TIME.matcher(value).matches())
            return 0;
        // A 16-character value has no seconds, so the pattern is chosen by length.
        SimpleDateFormat f = new SimpleDateFormat(
                value.length() == 16 ? "yyyy-MM-dd'T'HH:mm" : "yyyy-MM-dd'T'HH:mm:ss",
                Locale.US);
        // Times are read as New York local time, and non-lenient parsing rejects out-of-range
        // fields such as month 13.
        f.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        f.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date parsed = f.parse(value, position);
        // Returns 0 whenever parsing fails or leaves characters unread, which callers treat as no
        // valid time.
        return parsed == null || position.getIndex() != value.length() ? 0 : parsed.getTime();
    }

    public static JSONObject checkedItem(JSONObject root, Candidate expected, long now) throws IOException, URISyntaxException
    {
        JSONObject item = root.optJSONObject("item");
        String type = expected.channel ? "channel" : "event";
        // The item must keep the same type, be public, keep the slug from the candidate's address
        // and keep the same name key; any difference throws.
        if (item == null || !type.equals(root.optString("type")) || !publicItem(item)
                || !slug(expected).equals(item.optString("url"))
                || expected.officialTeamA == null
                || !expected.officialTeamA.equals(Text.key(Text.clean(item.optString("name")))))
            throw new IOException("TimStreams event changed or unavailable");
        if (!expected.channel)
        {
            long start = start(item.optString("time"));
            // An event must have started and must have started no more than eight hours ago
            // (28,800,000 ms), at the exact start time recorded in parse().
            if (start == 0 || start > now || start < now - 8 * 60 * 60 * 1000L
                    || !Long.toString(start).equals(expected.officialTeamB))
                throw new IOException("TimStreams event is not current");
        }
        return item;
    }

    public static String slug(Candidate expected) throws IOException, URISyntaxException
    {
        // Reverses the address built in parse(): the path must start with the prefix for the
        // candidate's kind, and the rest must be a valid slug.
        String prefix = expected.channel ? "/channel/" : "/watch/";
        URI uri = new URI(expected.url);
        String path = uri.getPath();
        if (path == null || !path.startsWith(prefix) || !SLUG.matcher(path.substring(prefix.length())).matches())
            throw new IOException("Invalid TimStreams watch address");
        return path.substring(prefix.length());
    }
}
