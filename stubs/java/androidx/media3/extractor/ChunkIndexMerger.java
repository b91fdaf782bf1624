/*
 * Stand-in for androidx.media3 (media3-extractor), in the shrunk shape the app uses (constructor with
 * an int, the raw map public): not served by Maven Central here. The app keeps its own state in the
 * insertion-ordered map.
 */
package androidx.media3.extractor;

import java.util.LinkedHashMap;

public final class ChunkIndexMerger {
    public final LinkedHashMap chunkMap = new LinkedHashMap();

    public ChunkIndexMerger(int kind) {
    }
}
