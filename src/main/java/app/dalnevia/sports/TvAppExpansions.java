package app.dalnevia.sports;

import android.os.SystemClock;

import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.extractor.ts.SectionPayloadReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * One class in three roles, chosen by the constructor: Catalog's cache of expanded stream
 * candidates (int), the player's audio processor chain (AudioProcessor[]), and a passthrough
 * section reader for the transport-stream reader (String mime type).
 */
public final class TvAppExpansions implements SectionPayloadReader {
    /** How long an expansion is handed out again without reading it anew. */
    public static final long KEEP_MS = 5 * 60_000L;

    /** One cached expansion; until is elapsedRealtime. */
    public static final class Entry {
        public long until;
        public Collection<Candidate> values;
    }

    public final int kind;
    // Catalog's expansion cache, guarded by this object.
    public final Map<String, Entry> entries = new HashMap<>();
    public final Map<String, FutureTask<ArrayList<Candidate>>> reading = new HashMap<>();
    // Audio processor chain.
    public final AudioProcessor[] processors;
    // Section reader.
    public final String mimeType;

    public TvAppExpansions(int kind) {
        this.kind = kind;
        this.processors = null;
        this.mimeType = null;
    }

    public TvAppExpansions(AudioProcessor[] processors) {
        this.kind = 1;
        this.processors = processors;
        this.mimeType = null;
    }

    public TvAppExpansions(String mimeType) {
        this.kind = 2;
        this.processors = null;
        this.mimeType = mimeType;
    }

    /**
     * Runs one expansion, caches its result and drops the reading slot if it is still this
     * task's own (self.get(0)); a failure caches nothing.
     */
    public final ArrayList<Candidate> load(Callable<ArrayList<Candidate>> expand, String id,
            ArrayList<FutureTask<ArrayList<Candidate>>> self) throws Exception {
        try {
            ArrayList<Candidate> values = expand.call();
            if (values == null) values = new ArrayList<>();
            synchronized (this) {
                Entry entry = new Entry();
                entry.until = SystemClock.elapsedRealtime() + KEEP_MS;
                entry.values = new ArrayList<>(values);
                entries.put(id, entry);
            }
            return new ArrayList<>(values);
        } finally {
            synchronized (this) {
                if (!self.isEmpty() && reading.get(id) == self.get(0)) reading.remove(id);
            }
        }
    }
}
