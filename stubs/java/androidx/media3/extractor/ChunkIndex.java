/*
 * Stand-in for androidx.media3 (media3-extractor): not served by Maven Central here. A table of
 * chunks: sizes, byte offsets, durations and start times.
 */
package androidx.media3.extractor;

public final class ChunkIndex {
    public final int length;
    public final int[] sizes;
    public final long[] offsets;
    public final long[] durationsUs;
    public final long[] timesUs;

    public ChunkIndex(int[] sizes, long[] offsets, long[] durationsUs, long[] timesUs) {
        this.length = sizes.length;
        this.sizes = sizes;
        this.offsets = offsets;
        this.durationsUs = durationsUs;
        this.timesUs = timesUs;
    }
}
