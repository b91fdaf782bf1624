package app.dalnevia.sports;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.extractor.ChunkIndexMerger;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class CleanSource {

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
