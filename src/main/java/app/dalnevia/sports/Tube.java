package app.dalnevia.sports;

import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A small YouTube client over the innertube endpoints the site itself calls. */
public abstract class Tube {
    public static final String API = "https://www.youtube.com/youtubei/v1/";
    /** channel tabs, as the site asks for them */
    public static final String VIDEOS_TAB = "EgZ2aWRlb3PyBgQKAjoA";
    public static final String PLAYLISTS_TAB = "EglwbGF5bGlzdHPyBgQKAkIA";

    /** One Atom feed entry: group 1 the video id, 2 the escaped title, 3 when it was published. */
    public static final Pattern ENTRY = Pattern.compile(
            "<entry>.*?<yt:videoId>([^<]+)</yt:videoId>.*?<title>([^<]*)</title>.*?<published>([^<]+)</published>",
            Pattern.DOTALL);
    public static final Pattern AGO = Pattern.compile(
            "(\\d+)\\s+(second|minute|hour|day|week|month|year)s?\\s+ago", Pattern.CASE_INSENSITIVE);
    public static final Pattern CLOCK = Pattern.compile("^(?:\\d+:)?\\d{1,2}:\\d{2}$");

    /** An innertube client: who the requests say they come from. */
    public static final class Client {
        public final String name, version, number, agent;

        public Client(String name, String version, String number, String agent) {
            this.name = name;
            this.version = version;
            this.number = number;
            this.agent = agent;
        }
    }

    public static final Client[] BUILT_IN = {
            new Client("WEB", "2.20250312.04.00", "1", Http.userAgent),
            new Client("TVHTML5", "7.20250312.16.00", "7",
                    "Mozilla/5.0 (SMART-TV; Linux; Tizen 6.0) AppleWebKit/538.1 (KHTML, like Gecko) Version/6.0 TV Safari/538.1")};

    public static Client web() {
        return BUILT_IN[0];
    }

    public static Client tv() {
        return BUILT_IN[1];
    }

    /** One video as a listing shows it. */
    public static final class Video {
        public String id, title, channelName, thumb;
        public final ArrayList<String> channels = new ArrayList<>();
        public boolean verified;
        /** age in hours; -1 when the listing doesn't say */
        public long hours;
        /** length; 0 when the listing doesn't say */
        public int seconds;

        public JSONObject json(String group) {
            return Qr.of("id", id, "title", title, "thumb", thumb, "seconds", seconds, "group", group);
        }
    }

    /** What the player gives for a video. */
    public static final class Stream {
        public String hls, agent;
        public int seconds;
    }

    /** The videos one channel uploaded. */
    public static final class ChannelFilter implements Predicate<Video> {
        public final String channelId;

        public ChannelFilter(String channelId) {
            this.channelId = channelId;
        }

        @Override
        public boolean test(Video v) {
            return v.channels.contains(channelId);
        }
    }

    /** A listing read and when (elapsedRealtime). */
    public static final class Kept {
        public final long at;
        public final ArrayList<Video> videos;

        public Kept(long at, ArrayList<Video> videos) {
            this.at = at;
            this.videos = videos;
        }
    }

    public static final ConcurrentHashMap<String, Kept> lists = new ConcurrentHashMap<>();

    /** POSTs to an innertube endpoint (browse, search, player) and gives the answer's text. */
    public static String post(String endpoint, Client c, JSONObject body) throws IOException {
        Qr.put(body, "context", Qr.of("client", Qr.of("clientName", c.name, "clientVersion", c.version,
                "hl", "en", "gl", "US")));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("User-Agent", c.agent);
        headers.put("Origin", "https://www.youtube.com");
        headers.put("X-YouTube-Client-Name", c.number);
        headers.put("X-YouTube-Client-Version", c.version);
        return Http.post(API + endpoint + "?prettyPrint=false", body.toString(), headers, 12000);
    }

    public static JSONObject call(String endpoint, Client c, JSONObject body) throws IOException {
        String text = post(endpoint, c, body);
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException("Unreadable YouTube " + endpoint + " answer");
        }
    }

    /** Adds every video of the answer that the filter takes (all with no filter), depth-first. */
    public static void collect(Object value, List<Video> out, Predicate<Video> filter) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object inner = object.opt(key);
                Video v = inner instanceof JSONObject ? video(key, (JSONObject) inner) : null;
                if (v != null) {
                    if (filter == null || filter.test(v)) out.add(v);
                } else {
                    collect(inner, out, filter);
                }
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) collect(array.opt(i), out, filter);
        }
    }

    /** A video from one renderer of the listing, or null when the key names none. */
    public static Video video(String key, JSONObject r) {
        String id;
        String title;
        String owner;
        switch (key) {
            case "videoRenderer":
            case "gridVideoRenderer":
            case "compactVideoRenderer":
            case "playlistVideoRenderer":
                id = r.optString("videoId");
                title = Chip.titleText(r.optJSONObject("title"));
                owner = Chip.titleText(first(r, "ownerText", "longBylineText", "shortBylineText"));
                break;
            case "lockupViewModel": {
                if (!"LOCKUP_CONTENT_TYPE_VIDEO".equals(r.optString("contentType"))) return null;
                id = r.optString("contentId");
                JSONObject metadata = r.optJSONObject("metadata");
                JSONObject modern = metadata == null ? null : metadata.optJSONObject("lockupMetadataViewModel");
                title = Chip.titleText(modern == null ? null : modern.optJSONObject("title"));
                JSONObject rows = modern == null || modern.optJSONObject("metadata") == null ? null
                        : modern.optJSONObject("metadata").optJSONObject("contentMetadataViewModel");
                JSONArray lines = rows == null ? null : rows.optJSONArray("metadataRows");
                JSONObject line = lines == null ? null : lines.optJSONObject(0);
                JSONArray parts = line == null ? null : line.optJSONArray("metadataParts");
                JSONObject part = parts == null ? null : parts.optJSONObject(0);
                owner = part == null ? null : Chip.titleText(part.optJSONObject("text"));
                break;
            }
            default:
                return null;
        }
        if (id.isEmpty()) return null;
        Video v = new Video();
        v.id = id;
        v.title = title;
        v.channelName = owner == null || owner.isEmpty() ? null : owner;
        v.thumb = "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg";
        channels(r, v.channels);
        String shown = r.toString();
        v.verified = shown.contains("BADGE_STYLE_TYPE_VERIFIED") || shown.contains("CHECK_CIRCLE_FILLED");
        String length = r.optString("lengthSeconds");
        if (length.matches("\\d{1,6}")) v.seconds = Integer.parseInt(length);
        else {
            String clock = Chip.titleText(r.optJSONObject("lengthText"));
            if (clock.isEmpty()) clock = text(r, CLOCK, "simpleText", "text", "content");
            v.seconds = FullHighlights.hms(clock);
        }
        String age = Chip.titleText(r.optJSONObject("publishedTimeText"));
        if (age.isEmpty()) age = text(r, AGO, "simpleText", "text", "content");
        v.hours = age == null ? -1 : hours(age);
        return v;
    }

    public static JSONObject first(JSONObject r, String... keys) {
        for (String key : keys) if (r.optJSONObject(key) != null) return r.optJSONObject(key);
        return null;
    }

    /** The first string under one of the keys, or in a run of them, that the pattern finds. */
    public static String text(Object value, Pattern pattern, String... keys) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (String key : keys) {
                Object inner = object.opt(key);
                if (inner instanceof String && pattern.matcher(((String) inner).trim()).find())
                    return ((String) inner).trim();
            }
            Iterator<String> names = object.keys();
            while (names.hasNext()) {
                String found = text(object.opt(names.next()), pattern, keys);
                if (found != null) return found;
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                String found = text(array.opt(i), pattern, keys);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The channel ids the renderer links to. */
    public static void channels(Object value, ArrayList<String> out) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            JSONObject browse = object.optJSONObject("browseEndpoint");
            String id = browse == null ? "" : browse.optString("browseId");
            if (id.startsWith("UC") && !out.contains(id)) out.add(id);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) channels(object.opt(keys.next()), out);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) channels(array.opt(i), out);
        }
    }

    /** "3 days ago" -> 72. */
    public static long hours(String ago) {
        Matcher m = AGO.matcher(ago);
        if (!m.find()) return -1;
        long n = Long.parseLong(m.group(1));
        switch (m.group(2).toLowerCase(Locale.US)) {
            case "second":
            case "minute":
                return 0;
            case "hour":
                return n;
            case "day":
                return n * 24;
            case "week":
                return n * 24 * 7;
            case "month":
                return n * 24 * 30;
            default:
                return n * 24 * 365;
        }
    }

    /** Browses a listing page by page; the owner channel is added to videos that don't name one. */
    public static ArrayList<Video> browse(JSONObject first, int pages, String owner, long maxHours) throws IOException {
        ArrayList<Video> out = new ArrayList<>();
        HashSet<String> tokens = new HashSet<>();
        JSONObject response = call("browse", web(), first);
        for (int page = 1; ; page++) {
            ArrayList<Video> found = new ArrayList<>();
            collect(response, found, null);
            for (Video v : found) if (owner != null && v.channels.isEmpty()) v.channels.add(owner);
            out.addAll(found);
            Video last = found.isEmpty() ? null : found.get(found.size() - 1);
            if (page >= pages || found.isEmpty() || maxHours > 0 && last.hours > maxHours) return out;
            String token = Chip.continuation(response);
            if (token == null || !tokens.add(token)) return out;
            response = call("browse", web(), Qr.of("continuation", token));
        }
    }

    /**
     * A channel's recent uploads, or a playlist ("VL" + id), kept for {@code ttlMs}; with
     * {@code days} above 0 only videos up to that many days old.
     */
    public static List<Video> kept(String browseId, int days, long ttlMs, Predicate<Video> filter) throws IOException {
        long now = SystemClock.elapsedRealtime();
        String key = browseId + "|" + days;
        Kept hit = lists.get(key);
        ArrayList<Video> all;
        if (hit != null && now - hit.at < ttlMs) {
            all = hit.videos;
        } else {
            boolean playlist = browseId.startsWith("VL");
            JSONObject first = playlist ? Qr.of("browseId", browseId) : Qr.of("browseId", browseId, "params", VIDEOS_TAB);
            all = browse(first, days > 0 ? 5 : 3, playlist ? null : browseId, days * 24L);
            lists.values().removeIf(old -> now - old.at > 60 * 60_000L);
            lists.put(key, new Kept(now, all));
        }
        ArrayList<Video> out = new ArrayList<>();
        for (Video v : all) {
            if (days > 0 && v.hours > days * 24L) continue;
            if (filter == null || filter.test(v)) out.add(v);
        }
        return out;
    }

    /** Up to {@code pages} pages of a playlist; videos without an owner are the channel's. */
    public static List<Video> playlist(int pages, String playlistId, String channelId) throws IOException {
        return browse(Qr.of("browseId", "VL" + playlistId), pages, channelId, 0L);
    }

    /** The id of the channel's first playlist whose title the pattern finds, or null. */
    public static String playlistNamed(String channelId, Pattern title) throws IOException {
        JSONObject response = call("browse", web(), Qr.of("browseId", channelId, "params", PLAYLISTS_TAB));
        HashSet<String> tokens = new HashSet<>();
        for (int page = 1; ; page++) {
            String found = named(response, title);
            if (found != null) return found;
            String token = page >= 3 ? null : Chip.continuation(response);
            if (token == null || !tokens.add(token)) return null;
            response = call("browse", web(), Qr.of("continuation", token));
        }
    }

    public static String named(Object value, Pattern title) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            JSONObject grid = first(object, "gridPlaylistRenderer", "playlistRenderer");
            JSONObject lockup = object.optJSONObject("lockupViewModel");
            if (grid != null) {
                String name = Chip.titleText(grid.optJSONObject("title"));
                if (!grid.optString("playlistId").isEmpty() && title.matcher(name).find())
                    return grid.optString("playlistId");
            } else if (lockup != null && "LOCKUP_CONTENT_TYPE_PLAYLIST".equals(lockup.optString("contentType"))) {
                JSONObject metadata = lockup.optJSONObject("metadata");
                JSONObject modern = metadata == null ? null : metadata.optJSONObject("lockupMetadataViewModel");
                String name = Chip.titleText(modern == null ? null : modern.optJSONObject("title"));
                if (!lockup.optString("contentId").isEmpty() && title.matcher(name).find())
                    return lockup.optString("contentId");
            }
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String found = named(object.opt(keys.next()), title);
                if (found != null) return found;
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                String found = named(array.opt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The player's answer for a video: its length, and its HLS address when it has one. */
    public static Stream play(String videoId) throws IOException {
        return player(videoId, false);
    }

    /** A live broadcast's HLS address; fails when the video isn't live now. */
    public static Stream live(String videoId) throws IOException {
        return player(videoId, true);
    }

    /** Asks the player as the TV client, then as the web one; a live video needs its HLS address. */
    public static Stream player(String videoId, boolean live) throws IOException {
        IOException last = null;
        for (Client c : new Client[]{tv(), web()}) {
            JSONObject response;
            try {
                response = call("player", c, Qr.of("videoId", videoId, "contentCheckOk", true, "racyCheckOk", true));
            } catch (IOException e) {
                last = e;
                continue;
            }
            JSONObject playability = response.optJSONObject("playabilityStatus");
            String status = playability == null ? "" : playability.optString("status");
            JSONObject details = response.optJSONObject("videoDetails");
            JSONObject streaming = response.optJSONObject("streamingData");
            boolean onAir = details != null && details.optBoolean("isLive");
            String hls = streaming == null ? "" : streaming.optString("hlsManifestUrl");
            if (!"OK".equals(status) || live && !onAir) {
                last = new IOException(live ? "Not live now: " + videoId
                        : "YouTube says " + (status.isEmpty() ? "nothing" : status) + " for " + videoId);
            } else if (onAir && hls.isEmpty()) {
                last = new IOException("No live stream address for " + videoId);
            } else {
                Stream stream = new Stream();
                stream.seconds = details == null ? 0 : details.optInt("lengthSeconds");
                stream.hls = hls.isEmpty() ? null : hls;
                stream.agent = c.agent;
                return stream;
            }
        }
        throw last;
    }
}
