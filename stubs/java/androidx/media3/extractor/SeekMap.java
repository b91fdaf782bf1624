/*
 * Stand-in for androidx.media3 (media3-extractor): not served by Maven Central here.
 */
package androidx.media3.extractor;

public interface SeekMap {
    boolean isSeekable();

    long getDurationUs();
}
