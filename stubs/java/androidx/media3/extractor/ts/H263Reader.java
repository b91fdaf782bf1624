/*
 * Stand-in for androidx.media3 (media3-extractor, MPEG-TS): not served by Maven Central here. The
 * app builds these readers in its merged TS reader factory (StageBuffer); the stand-in player reads
 * no TS, so each takes what it is given and keeps nothing.
 */
package androidx.media3.extractor.ts;

public final class H263Reader implements ElementaryStreamReader {
    public H263Reader(SeiReader seiReader) {
    }
}
