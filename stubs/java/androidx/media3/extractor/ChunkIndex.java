/*
 * Stand-in for androidx.media3 (media3-extractor): not served by Maven Central here. A table of
 * chunks: sizes, byte offsets, durations and start times. Read by the app's merged segment index;
 * nothing makes one.
 */
package androidx.media3.extractor;

public final class ChunkIndex {
    public int length;
    public int[] sizes;
    public long[] offsets;
    public long[] durationsUs;
    public long[] timesUs;
}
