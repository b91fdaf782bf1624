/*
 * Validates a JSON segment index fetched for a registered address and renders it as an HLS media
 * playlist. transform() first asks registered() whether the key is known, and returns the body
 * unchanged if it is not. read() then checks the schema, stream identity, clock, timing and every
 * segment, and compares them against the State kept per key in the merger's chunkMap. That
 * comparison stops one stream epoch from moving backwards or remapping sequence numbers. The
 * registration map is guarded by its own monitor, and per-session state is guarded by locking the
 * merger.
 */
package app.dalnevia.sports;

import androidx.media3.extractor.ChunkIndexMerger;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Safely renders short-lived immutable public segment indexes as a standard HLS media playlist. */
public abstract class PublicEmbedPlaylist {
    /**
     * Maps each registered key to its last-use time in milliseconds. Access order is on, so a
     * refreshing put moves the key to the end; all access here holds the map's monitor.
     */
    public static final LinkedHashMap<String, Long> registered =
            new LinkedHashMap<>(32, .75f, true);
    /**
     * Read without the lock as a fast path: while it is false, registered() returns false without
     * touching the map.
     */
    public static volatile boolean any;

    public static final Pattern CONFIG = Pattern.compile(
            "\\bconst\\s+cdnUrl\\s*=\\s*(\"(?:\\\\.|[^\"\\\\])*\")\\s*;");
    /**
     * Stream ids must be exactly 32 lowercase hex characters.
     */
    public static final Pattern STREAM = Pattern.compile("[0-9a-f]{32}");
    public static final Pattern EPOCH = Pattern.compile("[0-9]{1,20}");
    /**
     * Only unreserved URL characters or uppercase percent escapes, so URLDecoder later sees only
     * well-formed escapes.
     */
    public static final Pattern SEGMENT =
            Pattern.compile("(?:[A-Za-z0-9._~-]|%[0-9A-F]{2})+");
    public static final Pattern SPACE = Pattern.compile("\\s");
    /**
     * Matches hosts made only of digits and dots, such as a dotted IPv4 literal.
     */
    public static final Pattern NUMBERS = Pattern.compile("[0-9.]+");

    /** True when the address is registered; refreshes its last use. */
    public static boolean registered(String key) {
        if (!any) return false;
        AbstractMap<String, Long> index = registered;
        // Pruning runs under the same lock as the lookup, so an entry past four hours is gone
        // before containsKey can see it.
        synchronized (index) { long t = System.currentTimeMillis(); prune(t);
            if (index.containsKey(key)) { index.put(key, t); return true; } }
        return false;
    }

    /**
     * Returns the HTML untouched for unregistered keys, otherwise a playlist or an IOException;
     * locking the merger serializes reads for one session because read() replaces its chunkMap
     * entry.
     */
    public static String transform(String key, String html, String referer,
            long timeMs, ChunkIndexMerger merger) throws IOException {
        if (!registered(key)) return html;
        if (merger == null) throw new IOException("Missing CDN reader session");
        synchronized (merger) { return read(key, html, referer, timeMs, merger); }
    }

    /** Drops registrations older than four hours or stamped in the future. */
    public static void prune(long now) {
        Iterator<Long> i = registered.values().iterator();
        // 14,400,000 ms is four hours; with now=20,000,000 and t=5,000,000 the age is 15,000,000,
        // so the entry is removed.
        while (i.hasNext()) { long t = i.next(); if (now - t > 14_400_000L || now < t) i.remove(); }
    }

    public static String read(String key, String html, String referer, long now,
            ChunkIndexMerger merger) throws IOException {
        PublicEmbedPlaylist.State state = (PublicEmbedPlaylist.State) merger.chunkMap.get(key);
        // A fresh State has a null epoch, so same is false below and the backward and remapping
        // checks are skipped for the first index.
        if (state == null) {
            state = new PublicEmbedPlaylist.State();
            state.sequence = -1; state.newest = -1;
            state.identities = new HashMap<>(); state.owners = new HashMap<>();
        } secure(referer);
        if (html == null || html.length() > 524_288) throw new IOException("CDN index exceeds its size limit");
        try {
            JSONObject root = new JSONObject(html);
            if (integer("schema_version", root) != 1)
                throw new IOException("Unsupported CDN index version");
            String stream = string("stream_id", root), epoch = string("epoch", root);
            if (!STREAM.matcher(stream).matches() || !EPOCH.matcher(epoch).matches())
                throw new IOException("Invalid CDN stream identity");
            String id = stream + ':' + epoch;
            double publishedAt = decimal("published_at", root);
            double expiresAt = decimal("expires_at", root);
            // A caller-supplied time in milliseconds is used when positive; with now=1,000,000 the
            // clock is 1000 s, so published_at must lie in (0, 1005] and within 120 s of it, and
            // expires_at must exceed 1000 and be at most 120 s after published_at.
            double clock = (now > 0 ? now : System.currentTimeMillis()) / 1000.0;
            if (publishedAt <= 0 || publishedAt > clock + 5
                    || expiresAt <= clock || expiresAt <= publishedAt
                    || expiresAt - publishedAt > 120 || clock - publishedAt > 120)
                throw new IOException("CDN index is expired or has an invalid clock");
            long sequence = integer("sequence", root), target = integer("target_duration", root);
            if (target < 1 || target > 30) throw new IOException("Invalid CDN target duration");
            JSONArray segments = root.getJSONArray("segments");
            int count = segments.length(); if (count == 0 || count > 128)
                throw new IOException("Invalid CDN segment count");
            boolean same = id.equals(state.epoch);
            if (same && sequence < state.sequence) throw new IOException("CDN index moved backwards");
            // Fresh maps are built per call and the stored State is only written after every check
            // passes, so a rejected index leaves the previous progress intact.
            HashMap<Long,String> identities = new HashMap<>(); HashMap<String,Long> owners = new HashMap<>();
            HashSet<String> urls = new HashSet<>();
            StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                    .append(target).append('\n');
            // last and previousCc start at -1 and are only compared from the second segment
            // onward.
            double window = 0, duration; long last = -1, previousCc = -1;
            for (int i = 0; i < count; i++) {
                JSONObject s = segments.getJSONObject(i); String raw = string("id", s);
                if (raw.length() == 0 || raw.length() > 768 || !SEGMENT.matcher(raw).matches())
                    throw new IOException("Invalid CDN segment identity");
                // Decoding happens after the pattern check, so an escaped slash such as %2F
                // becomes "/" here and is rejected just below.
                String idSegment = URLDecoder.decode(raw, "UTF-8");
                long sn = integer("sn", s), cc = integer("cc", s), pts = integer("pts", s);
                // owners.put returns the earlier sn for a repeated id, so a duplicate within one
                // index fails this same test.
                if (idSegment.equals(".") || idSegment.equals("..")
                        || idSegment.contains("/") || idSegment.contains("\\") || idSegment.indexOf(0) >= 0
                        || idSegment.getBytes("UTF-8").length > 255
                        || owners.put(idSegment, sn) != null) throw new IOException("Duplicate or unsafe CDN segment identity");
                duration = decimal("duration", s);
                // pts must stay below 2^33; the rounded duration may not exceed the target, so
                // with target 6 a duration of 6.4 passes and 6.5 rounds to 7 and fails.
                if (pts >= 8_589_934_592L || duration <= 0 || duration > 30 || Math.round(duration) > target)
                    throw new IOException("Invalid CDN segment timing");
                String address = secure(string("url", s)); if (!urls.add(address))
                    throw new IOException("Duplicate CDN segment URL");
                // Fingerprint of a sequence number: within one epoch an sn seen before must carry
                // the same id, cc, pts and duration.
                String metadata = idSegment + '\n' + cc + '\n' + pts + '\n' + duration;
                if (same && state.identities.containsKey(sn) && !metadata.equals(state.identities.get(sn)))
                    throw new IOException("CDN sequence was remapped");
                // Within one epoch an id seen earlier must keep the sequence number it had.
                Long owner = same ? state.owners.get(idSegment) : null;
                if (owner != null && owner != sn) throw new IOException("CDN identity was reused");
                if (i == 0) {
                    out.append("#EXT-X-MEDIA-SEQUENCE:").append(sn)
                            .append("\n#EXT-X-DISCONTINUITY-SEQUENCE:").append(cc).append('\n');
                } else if (sn != last + 1 || cc < previousCc || cc > previousCc + 1) {
                    throw new IOException("CDN sequence has a gap");
                } else if (cc != previousCc) out.append("#EXT-X-DISCONTINUITY\n");
                identities.put(sn, metadata);
                out.append("#EXTINF:").append(duration).append(",\n").append(address).append('\n');
                window += duration; previousCc = cc; last = sn;
            }
            // The segments must cover at least three target durations, e.g. 18 s when the target
            // is 6.
            if (window < target * 3L) throw new IOException("CDN live window is too short");
            if (same && last < state.newest) throw new IOException("CDN media window moved backwards");
            state.epoch = id; state.sequence = sequence; state.newest = last;
            state.identities = identities; state.owners = owners;
            LinkedHashMap cache = merger.chunkMap;
            // A new key evicts the first entries in iteration order until fewer than 32 remain; an
            // existing key is simply overwritten.
            if (!cache.containsKey(key)) while (cache.size() >= 32) cache.remove(cache.keySet().iterator().next());
            cache.put(key, state); return out.toString();
        } catch (IOException error) { throw error; } catch (Exception ignored) {
            throw new IOException("Invalid CDN index");
        }
    }

    public static String string(String key, JSONObject json)
            throws IOException, JSONException {
        Object value = json.get(key);
        if (!(value instanceof String)) throw new IOException("Invalid string CDN field");
        return (String) value;
    }

    public static double decimal(String key, JSONObject json)
            throws IOException, JSONException {
        Object value = json.get(key);
        if (!(value instanceof Number)) throw new IOException("Invalid numeric CDN field");
        double raw = ((Number) value).doubleValue();
        if (Double.isNaN(raw) || Double.isInfinite(raw))
            throw new IOException("Invalid numeric CDN field");
        return raw;
    }

    public static long integer(String key, JSONObject json) throws IOException, JSONException {
        double value = decimal(key, json);
        // 9,007,199,254,740,991 is 2^53−1, the largest integer a double holds exactly, so the cast
        // to long is exact.
        if (value < 0 || value > 9_007_199_254_740_991d || value != Math.floor(value))
            throw new IOException("Invalid integer CDN field");
        return (long) value;
    }

    /**
     * Returns the address in ASCII form when it is an https URL on the default or 443 port without
     * credentials or fragment and with a public-looking host; otherwise it throws IOException.
     */
    public static String secure(String address) throws IOException {
        try {
            if (address == null || address.length() > 8192
                    || SPACE.matcher(address).find())
                throw new IOException("Invalid CDN address");
            URI uri = new URI(address);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null
                    || uri.getRawUserInfo() != null || uri.getRawFragment() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443))
                throw new IOException("Unsafe CDN address");
            String value = host.toLowerCase(Locale.ROOT);
            // Rejects hosts without a dot, all-digit hosts, bracketed IPv6 hosts (which contain
            // ':'), trailing dots and the listed local suffixes.
            if (!value.contains(".") || NUMBERS.matcher(value).matches()
                    || value.contains(":") || value.endsWith(".")
                    || value.endsWith(".localhost") || value.endsWith(".local")
                    || value.endsWith(".internal") || value.endsWith(".lan")
                    || value.endsWith(".home"))
                throw new IOException("Non-public CDN address");
            return uri.toASCIIString();
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException("Invalid CDN address");
        }
    }

    /** Progress of one CDN index within a reader session. */
    public static final class State {
        /**
         * stream_id and epoch joined by ':'; a change resets continuity checks.
         */
        public String epoch;
        /**
         * The last accepted index sequence and the highest segment sn it listed.
         */
        public long sequence, newest;
        /**
         * The sn to metadata fingerprint map and the id to sn map from the last accepted index.
         */
        public HashMap<Long,String> identities;
        public HashMap<String,Long> owners;
    }
}
