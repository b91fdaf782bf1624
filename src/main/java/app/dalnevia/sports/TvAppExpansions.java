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

    // Catalog's expansion cache, guarded by this object.
    public final Map<String, Entry> entries = new HashMap<>();
    public final Map<String, FutureTask<ArrayList<Candidate>>> reading = new HashMap<>();

    public TvAppExpansions(int kind) {
    }

    /** The player's audio processor chain; the stand-in player applies none. */
    public TvAppExpansions(AudioProcessor[] processors) {
    }

    /** A passthrough section reader (SCTE-35, DVB AIT) for the stage's TS reader factory. */
    public TvAppExpansions(String mimeType) {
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
