package app.dalnevia.sports;

import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource$InvalidResponseCodeException;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.extractor.ChunkIndexMerger;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The data source a stream plays through: asks with the site's headers (or without them, for hosts
 * that only answer a bare request), follows a handed-off session to fresh addresses, runs
 * playlists through PublicEmbedPlaylist, unwraps segments hidden in images and keeps MPEG-TS
 * timestamps continuous. Each answer is read whole, cleaned, then served from memory.
 */
public final class CleanSource implements DataSource {
    public final DataSource upstream;
    public final HashMap site;
    public final ConcurrentHashMap bare;
    public final Factory factory;
    public Map<String, List<String>> answered = new HashMap<>();
    public Uri uri;
    public byte[] data;
    public int at;

    public CleanSource(DataSource upstream, HashMap site, ConcurrentHashMap bare, Factory factory) {
        this.upstream = upstream;
        this.site = site;
        this.bare = bare;
        this.factory = factory;
    }

    @Override
    public long open(DataSpec spec) throws IOException {
        Uri asked = spec.uri;
        // A handed-off session maps the old playlist paths to fresh addresses.
        HashMap session = factory.session;
        String path = asked.getPath();
        if (session != null && path != null && session.get(path) instanceof String) asked = Uri.parse((String) session.get(path));
        String host = asked.getHost() == null ? "" : asked.getHost();
        byte[] body;
        if (site == null || site.isEmpty() || bare.containsKey(host)) {
            body = fetch(upstream, spec.withUri(asked));
        } else {
            try {
                body = fetch(upstream, spec.withUri(asked).withAdditionalHeaders(site));
            } catch (HttpDataSource$InvalidResponseCodeException refused) {
                if (refused.responseCode != 401 && refused.responseCode != 403) throw refused;
                // Some hosts refuse the page's headers but answer a bare request.
                body = fetch(upstream, spec.withUri(asked));
                bare.put(host, Boolean.TRUE);
            }
        }
        String url = uri.toString();
        if (playlist(url, body)) {
            String text = new String(body, StandardCharsets.UTF_8);
            String clean = PublicEmbedPlaylist.transform(asked.toString(), text, url, serverTime(), factory.indexes);
            if (clean != text) body = clean.getBytes(StandardCharsets.UTF_8);
        } else {
            if (Http.wrapped(body, body.length)) {
                long started = SystemClock.uptimeMillis();
                int size = body.length;
                body = Http.unwrap(body);
                factory.rememberImage(url);
                factory.rememberPrefix(Math.max(0, size - body.length), url);
                factory.imageSegments.incrementAndGet();
                factory.imageMillis.addAndGet(SystemClock.uptimeMillis() - started);
            }
            if (Http.ts(body, 0, body.length)) body = factory.timestamps.repair(url, body);
        }
        data = body;
        at = 0;
        return body.length;
    }

    /** Reads one answer whole; uri becomes the address it came from. */
    public final byte[] fetch(DataSource source, DataSpec spec) throws IOException {
        try {
            source.open(spec);
            uri = source.getUri() != null ? source.getUri() : spec.uri;
            answered = source.getResponseHeaders();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            for (int n; (n = source.read(chunk, 0, chunk.length)) != C.RESULT_END_OF_INPUT; ) out.write(chunk, 0, n);
            return out.toByteArray();
        } finally {
            source.close();
        }
    }

    public static boolean playlist(String url, byte[] body) {
        String path = Uri.parse(url).getPath();
        if (path != null && (path.endsWith(".m3u8") || path.endsWith(".m3u"))) return true;
        return body.length >= 7 && Http.text(body, body[0] == (byte) 0xEF ? 3 : 0, "#EXTM3U");
    }

    /** Server time of the last answer (Date plus Age), or 0 when it gave none. */
    public final long serverTime() {
        List<String> date = header("Date");
        if (date == null || date.isEmpty()) return 0;
        try {
            long time = ZonedDateTime.parse(date.get(0).trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
            List<String> age = header("Age");
            if (age != null && !age.isEmpty()) time += Long.parseLong(age.get(0).trim()) * 1000L;
            return time;
        } catch (RuntimeException unreadable) {
            return 0;
        }
    }

    public final List<String> header(String name) {
        for (Map.Entry<String, List<String>> entry : answered.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) return entry.getValue();
        }
        return null;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (data == null || at >= data.length) return C.RESULT_END_OF_INPUT;
        int n = Math.min(length, data.length - at);
        System.arraycopy(data, at, buffer, offset, n);
        at += n;
        return n;
    }

    @Override
    public Uri getUri() {
        return data == null ? null : uri;
    }

    @Override
    public void close() {
        data = null;
        at = 0;
    }

    /** Creates CleanSource instances that share this factory's segment and image state. */
    public static final class Factory implements DataSource.Factory {
        /**
         * Each put adds at most one entry, so removing only the oldest entry keeps the maps at these
         * sizes.
         */
        private static final int MAX_REMEMBERED_IMAGES = 64;
        private static final int MAX_REMEMBERED_PREFIXES = 64;

        public volatile HashMap announced;
        public volatile HashMap session;
        /**
         * Every source made by this factory shares this map and the factory itself.
         */
        public final ConcurrentHashMap bare = new ConcurrentHashMap<>();
        /** Bounded memory of recent image segment URLs and their prefixes. */
        public final LinkedHashMap<String, Boolean> images = new LinkedHashMap<>();
        public final LinkedHashMap<String, Integer> prefixes = new LinkedHashMap<>();
        public final AtomicInteger imageSegments = new AtomicInteger();
        public final AtomicLong imageMillis = new AtomicLong();
        public final ChunkIndexMerger indexes = new ChunkIndexMerger(1);
        public final DefaultHttpDataSource.Factory upstream;
        public final HashMap site;
        public final TsTimestampRepair.Session timestamps;

        public Factory(DefaultHttpDataSource.Factory upstream, HashMap site,
                TsTimestampRepair.Session timestamps) {
            this.upstream = upstream;
            this.site = site;
            this.timestamps = timestamps;
        }

        @Override
        public final DataSource createDataSource() {
            // Each call wraps a new upstream source. All such sources share this factory's image,
            // prefix and timing state.
            return new CleanSource(upstream.createDataSource(), site, bare, this);
        }

        /** Keeps only the most recently added entries, dropping the oldest. */
        public final synchronized void rememberImage(String uri) {
            // Both maps use insertion order, so putting a URL again does not make it newer, and it can
            // still be evicted first. They are guarded only when changed through these synchronized
            // methods.
            images.put(uri, Boolean.TRUE);
            if (images.size() > MAX_REMEMBERED_IMAGES) {
                var oldest = images.keySet().iterator();
                oldest.next();
                oldest.remove();
            }
        }

        public final synchronized void rememberPrefix(int key, String uri) {
            // Keyed by URL. A later key for the same URL overwrites the value without changing its
            // age.
            prefixes.put(uri, key);
            if (prefixes.size() > MAX_REMEMBERED_PREFIXES) {
                var oldest = prefixes.keySet().iterator();
                oldest.next();
                oldest.remove();
            }
        }
    }
}
