/*
 * Finds live, free men's basketball broadcasts on two conference channels of one legacy video API
 * and turns each into a feed event with a checked HLS playlist. fetch takes the live category's
 * rows from rows, and parse keeps titles that match and fall inside a start window, giving each
 * event one getVideo stream URL. For ids not yet audited, fetch finds a webtv host whose settings
 * match the account (webtv, settings) and has media confirm a live playlist. The audits record
 * keeps both passed events and refusals per id, so later fetches can skip ids it holds.
 */
package app.dalnevia.sports;

import android.content.res.Resources;
import android.os.SystemClock;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Gideo: direct SWAC and MEAC schedule-to-playable-media resolver.
 */
public final class Gideo {
    /**
     * Sent on every API call so the legacy endpoint answers in JSON.
     */
    public static final Map<String,String> JSON =
            Collections.singletonMap("Accept", "application/json");
    /**
     * Video and category ids must be exactly 32 lowercase hex characters, or the row is ignored.
     */
    public static final Pattern ID = Pattern.compile("[a-f0-9]{32}");
    public static final Pattern MACRO = Pattern.compile("@([A-Z0-9_]+)@");
    /**
     * Tested against the text after "LIVE |" in a description's first line; the apostrophe may be
     * straight, curly or absent.
     */
    public static final Pattern MENS_BASKETBALL =
            Pattern.compile("men['’]?s\\s+basketball", Pattern.CASE_INSENSITIVE);
    public static final String DEVICE = UUID.randomUUID().toString();
    /**
     * Group 1 of the title is an M/d/yy day checked against titleDay, and the description time is
     * read as Central time; goLiveFirst is true, so the API's goLiveTime wins when present.
     */
    public static final Gideo SWAC = new Gideo("swac", "Southwestern-Athletic-Conference",
            "https://tv.swac.org/", "SWAC TV", "LIVE & UPCOMING",
            Pattern.compile("^Men[’']s Basketball\\s*\\((\\d{1,2}/\\d{1,2}/\\d{2})\\)\\s+(.+?)\\s+(?:vs\\.?|at)\\s+(.+)$",
                    Pattern.CASE_INSENSITIVE),
            Pattern.compile("^([A-Za-z]+ \\d{1,2}, \\d{4})\\s*\\|\\s*(\\d{1,2}:\\d{2} [AP]M) (?:CT|CST|CDT)\\b",
                    Pattern.CASE_INSENSITIVE), "America/Chicago", "M/d/yy", true);
    /**
     * Group 1 of the title is a month and day with no year, read as "MMM d"; the time may sit
     * anywhere in the description, in Eastern time; goLiveFirst is false, so goLiveTime only
     * cross-checks the description time.
     */
    public static final Gideo MEAC = new Gideo("meac",
            "MEAC-Network", "https://watch.meacsports.com/",
            "MEAC Network", "LIVE Schedule",
            Pattern.compile("^([A-Z][a-z]{2} \\d{1,2}) \\| MBB: (.+?) (?:at|vs\\.?) (.+)$"),
            Pattern.compile("([A-Za-z]+ \\d{1,2}, \\d{4})[^\\r\\n0-9]*(\\d{1,2}:\\d{2} [AP]M) (?:ET|EST|EDT)\\b",
                    Pattern.CASE_INSENSITIVE), "America/New_York", "MMM d", false);

    /**
     * Only the body is returned; callers pass Long.MAX_VALUE for listing and settings calls and a
     * real deadline only while probing media.
     */
    public static String json(long deadline, String query)
            throws IOException, JSONException {
        return Http.page("https://ott.gideo.video/api/legacy?" + query,
                JSON, Official.left(deadline)).body;
    }

    public static String origin(String site) {
        String host = site
                .replaceFirst("^https?://", "")
                .replaceFirst("/+$", "");
        return "https://" + host + "/";
    }

    public final String provider;
    public final String account;
    public final String site;
    public final String label;
    public final String liveCategory;
    public final Pattern title;
    public final Pattern localStart;
    public final String zone;
    public final boolean goLiveFirst;
    public final String item;
    public final SimpleDateFormat titleDay;
    public final SyncCore.House audits;

    public Gideo(String provider, String account, String site, String label,
            String liveCategory, Pattern title, Pattern localStart, String zone,
            String titleDay, boolean goLiveFirst) {
        this.audits = new SyncCore.House(300_000L);
        this.provider = provider;
        this.account = account;
        this.site = site;
        this.label = label;
        this.liveCategory = liveCategory;
        this.title = title;
        this.localStart = localStart;
        this.zone = zone;
        this.goLiveFirst = goLiveFirst;
        // fetch gets the video id back by cutting this prefix off the stream URL that parse
        // builds, so the two must stay the same.
        item = "https://ott.gideo.video/api/legacy?cmd=getVideo"
                + "&accountId=" + account + "&videoId=";
        // Days are formatted in the channel's zone, so a late evening start still maps to the
        // local day printed in the title.
        this.titleDay = new SimpleDateFormat(titleDay, Locale.US);
        this.titleDay.setTimeZone(TimeZone.getTimeZone(zone));
    }

    public ArrayList<Candidate.Feed> fetch() throws IOException, JSONException {
        JSONArray rows = rows();
        long now = System.currentTimeMillis();
        // One elapsed-time budget is shared by every media probe in this call, while the wall
        // clock now drives the schedule window and the audit checks.
        long deadline = SystemClock.elapsedRealtime() + 18_000L;
        ArrayList<Candidate.Feed> out = new ArrayList<>();
        int proofs = 0;
        String webtv = null;

        for (Candidate.Feed event : parse(rows, now)) {
            // parse adds exactly one stream per event, so index 0 always holds the getVideo URL.
            String id = event.streams.get(0).url.substring(item.length());
            Candidate.Feed passed = audits.passed(now, id);
            if (passed != null) {
                out.add(passed);
                continue;
            }
            // At most 8 new ids are probed per fetch; ids past the cap get no audit note and are
            // tried again on a later call.
            if (audits.refused(now, id) || proofs >= 8) continue;
            proofs++;
            // The webtv host is looked up once, and only when some id actually needs probing; its
            // failure fails the fetch rather than marking the id refused.
            if (webtv == null) webtv = webtv();
            try {
                // Any failure, timeouts included, is recorded as a refusal by noting null for the
                // id.
                media(rows, id, webtv, deadline);
                event.live = true;
                audits.note(id, event, now);
                out.add(event);
            } catch (Exception ignored) {
                audits.note(id, null, now);
            }
        }
        return out;
    }

    /**
     * Synchronized because start formats with the shared SimpleDateFormat in titleDay, which must
     * not be used from two threads at once.
     */
    public synchronized ArrayList<Candidate.Feed> parse(JSONArray rows, long now) {
        ArrayList<Candidate.Feed> out = new ArrayList<>();

        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            String id = row.optString("id");
            if (!ID.matcher(id).matches()) continue;
            // The API may spell the key with either casing; both count.
            String freebehavior = row.optString(
                    "freeBehavior", row.optString("freebehavior"));
            boolean free = "allow".equals(freebehavior)
                    || "allow_ads".equals(freebehavior);
            // live must be the JSON boolean true; a string "true" does not pass.
            if (!free || !"video".equals(row.optString("type"))
                    || !Boolean.TRUE.equals(row.opt("live"))) continue;

            Matcher matcher = title.matcher(row.optString("title").trim());
            if (!matcher.matches()) continue;
            String description = row.optString("description").trim();
            // Only a first line shaped "LIVE | text" is filtered, dropped unless the text is men's
            // basketball; lines without a bar pass through.
            String first = description.split("[\\r\\n]", 2)[0];
            int bar = first.indexOf('|');
            if (bar >= 0 && first.substring(0, bar).trim()
                    .equalsIgnoreCase("LIVE")
                    && !MENS_BASKETBALL.matcher(first.substring(bar + 1).trim())
                    .matches()) continue;

            long start = start(description, matcher.group(1), row);
            // Kept only while now is in [start, start + 3 h); with start at 19:00, a row is kept
            // at 21:59 and dropped at 22:00.
            if (start <= 0 || now < start
                    || now >= start + 3L * 60L * 60_000L) continue;
            String teamA = matcher.group(2).trim();
            // Team names are trimmed capture groups from the title; the "Wiley College" rewrite is
            // matched ignoring case.
            if ("Wiley College".equalsIgnoreCase(teamA)) teamA = "Wiley";
            String teamB = matcher.group(3).trim();
            if ("Wiley College".equalsIgnoreCase(teamB)) teamB = "Wiley";
            Candidate.Feed event = new Candidate.Feed(provider);
            event.category = "ncaab basketball";
            event.title = teamA + " vs " + teamB;
            event.teamA = teamA;
            event.teamB = teamB;
            event.start = start;
            event.end = start + 3L * 60L * 60_000L;
            // The stream holds the getVideo item URL, not a playlist; media resolves and checks
            // the real HLS address during fetch.
            Candidate candidate = new Candidate(2, provider, item + row.optString("id"));
            candidate.referer = site;
            candidate.label = Text.clean(label);
            // Team A is stored with the category and a bar in front, team B bare.
            candidate.officialTeamA = event.category + "|" + event.teamA;
            candidate.officialTeamB = event.teamB;
            event.streams.add(candidate);
            out.add(event);
        }
        return out;
    }

    /**
     * The first call, with an empty CategoryID, lists top categories; the first whose title equals
     * liveCategory exactly and has a valid id is used for the second call.
     */
    public JSONArray rows() throws IOException, JSONException {
        String query = "cmd=getCategoryChildren&AccountID=" + account + "&CategoryID=";
        JSONArray categories = new JSONArray(json(Long.MAX_VALUE, query));
        String category = null;
        for (int i = 0; i < categories.length(); i++) {
            JSONObject row = categories.optJSONObject(i);
            if (row != null && liveCategory.equals(row.optString("title"))) {
                String id = row.optString("id");
                if (ID.matcher(id).matches()) {
                    category = row.getString("id");
                    break;
                }
            }
        }
        // Without the live category the whole fetch fails, not just one event.
        if (category == null) throw new IOException(label + " listing has no " + liveCategory);

        return new JSONArray(json(Long.MAX_VALUE, query + category));
    }

    /**
     * A host counts only when its settings claim this account and state hasSignin,
     * hasSubscriptions and hasPPV as false; a missing flag defaults to true and rejects, and the
     * webtv field must equal the bare domain, ignoring case.
     */
    public boolean settings(String webtv) throws IOException, JSONException {
        String domain = webtv.replaceFirst("^https?://", "").replaceFirst("/+$", "");
        try {
            JSONObject json = new JSONObject(json(Long.MAX_VALUE,
                    "cmd=getSettings&domain="
                            + URLEncoder.encode(domain, "UTF-8")));
            String claimant = json.optString("accountId");
            return account.equals(claimant)
                    && !json.optBoolean("hasSignin", true)
                    && !json.optBoolean("hasSubscriptions", true)
                    && !json.optBoolean("hasPPV", true)
                    && domain.equalsIgnoreCase(json.optString("webtv"));
        } catch (HttpFailure dead) {
            // Server errors propagate so an outage is not taken as a wrong host; other HTTP
            // failures just reject this host.
            if (dead.code >= 500) throw dead;
            return false;
        }
    }

    public String webtv() throws IOException, JSONException {
        LinkedHashSet<String> tried = new LinkedHashSet<>();
        // Hosts come from Discovery over the mirrors of site without its trailing slash; every one
        // tried is remembered so the second search can exclude it.
        for (String host : Discovery.hosts(provider, Control.mirrors(provider, new String[] {site.replaceFirst("/$", "")}))) {
            tried.add(host);
            if (settings(host)) return host;
        }
        // Only the first element of each found entry is tested as a host.
        for (String[] blog : Discovery.find(provider, "/", tried)) {
            if (settings(blog[0])) return blog[0];
        }
        // Reaching here means neither list had a host with matching settings.
        throw new IOException(label + " has no webtv address with its own settings");
    }

    public String media(JSONArray rows, String id, String webtv, long deadline)
            throws IOException, JSONException, URISyntaxException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // Only the row with this id and a free behavior leads to a request; rows that fail are
            // skipped.
            if (row == null || !id.equals(row.optString("id"))) continue;
            String freebehavior = row.optString(
                    "freeBehavior", row.optString("freebehavior"));
            if (!"allow".equals(freebehavior) && !"allow_ads".equals(freebehavior))
                continue;
            JSONObject video = new JSONObject(json(deadline,
                    "cmd=getVideoUrls&accountId=" + account + "&videoId=" + id));
            boolean ads = "allow_ads".equals(row.optString("freeBehavior",
                    row.optString("freebehavior")));
            String result = null;
            if (id.equals(video.optString("videoId"))) {
                JSONArray streams = video.optJSONArray("urls");
                for (int j = 0; streams != null && j < streams.length(); j++) {
                    JSONObject stream = streams.optJSONObject(j);
                    if (stream == null || !"hls".equalsIgnoreCase(
                            stream.optString("streamFormat"))) continue;
                    // The ad-macro URL is preferred; the plain url is used only when it is empty
                    // and neither the row nor the video flags ads.
                    String url = stream.optString("urlWithAdMacros");
                    if (url.isEmpty() && !ads && !video.optBoolean("adSupported"))
                        url = stream.optString("url");
                    Matcher macros = MACRO.matcher(url);
                    StringBuffer filled = new StringBuffer();
                    // Unknown macros become an empty string; every value is URL-encoded, and
                    // quoteReplacement keeps $ or \ from being read as group references.
                    while (macros.find()) {
                        String value = "";
                        switch (macros.group(1)) {
                            case "WIDTH": value = Integer.toString(Resources.getSystem().getDisplayMetrics().widthPixels); break;
                            case "HEIGHT": value = Integer.toString(Resources.getSystem().getDisplayMetrics().heightPixels); break;
                            case "DEVICE_ID": value = DEVICE; break;
                            case "SITE_URL": value = origin(webtv).replaceFirst("/+$", ""); break;
                            case "CB": value = Long.toString(System.currentTimeMillis()); break;
                        }
                        macros.appendReplacement(filled,
                                Matcher.quoteReplacement(URLEncoder.encode(value, "UTF-8")));
                    }
                    macros.appendTail(filled);
                    url = filled.toString();
                    // Only absolute https URLs with a host are accepted; the first such HLS entry
                    // wins.
                    if (! url.startsWith("https://")
                            || new URI(url).getHost() == null) continue;
                    result = url;
                    break;
                }
            }
            // Each break leaves the row loop and ends in the IOException below, since only one row
            // carries this id.
            if (result == null) break;
            Map<String,String> request = Collections.singletonMap("Referer", origin(webtv));
            HttpPage playlist = Http.page(result, request, Official.left(deadline));
            String text = playlist.body.trim();
            // A master playlist leads to its first variant via Official.VARIANT, resolved against
            // the URL the first request ended on, and it must stay on https.
            if (!text.startsWith("#EXTM3U")) break;
            if (text.contains("#EXT-X-STREAM-INF:")) {
                Matcher variant = Official.VARIANT.matcher(text);
                if (!variant.find()) break;
                URL nested = new URL(new URL(playlist.url), variant.group(1).trim());
                if (!"https".equals(nested.getProtocol())) break;
                text = Http.page(nested.toString(), request, Official.left(deadline)).body.trim();
            }
            // Live means media segments are listed, with no end marker and no VOD type.
            if (!text.startsWith("#EXTM3U") || !text.contains("#EXTINF:")
                    || text.contains("#EXT-X-ENDLIST")
                    || text.contains("#EXT-X-PLAYLIST-TYPE:VOD")) break;
            // The returned URL is the original stream address, not the nested variant that was
            // only fetched to check it.
            return result;
        }
        throw new IOException(label + " event has no live HLS playlist");
    }

    public long start(String description, String day, JSONObject row) {
        // Non-positive times are taken as missing: goLiveTime is read as UTC, the description time
        // in the channel's zone.
        long offset = Official.time(row.optString("goLiveTime"), "yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC");
        long local = 0;
        Matcher matcher = localStart.matcher(description);
        if (matcher.find()) {
            local = Official.time(matcher.group(1) + " " + matcher.group(2),
                    "MMMM d, yyyy h:mm a", zone);
        }
        // If both times exist and differ by more than an hour, say 90 minutes, the row gets no
        // start.
        if (offset > 0 && local > 0 && Math.abs(offset - local) > 60L * 60_000L)
            return 0;
        // With goLiveFirst set and no usable goLiveTime, the description time is used instead.
        long start = goLiveFirst && offset > 0 ? offset : local;
        // The chosen start must format to the day captured in the title, or 0 is returned and
        // parse drops the row.
        return start > 0 && titleDay.format(new Date(start)).equals(day) ? start : 0;
    }
}
