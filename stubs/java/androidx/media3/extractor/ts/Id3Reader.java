/*
 * Stand-in for androidx.media3 (media3-extractor, MPEG-TS): not served by Maven Central here. The
 * app builds these readers in its merged TS reader factory (StageBuffer); the stand-in player reads
 * no TS, so each only keeps what it was given.
 */
package androidx.media3.extractor.ts;

import java.util.Collections;
import java.util.List;

public final class Id3Reader implements ElementaryStreamReader {
    public final List formats;

    public Id3Reader() {
        this(Collections.emptyList());
    }

    public Id3Reader(List formats) {
        this.formats = formats;
    }
}
