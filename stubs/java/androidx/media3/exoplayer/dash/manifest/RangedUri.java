/*
 * Stand-in for androidx.media3 (media3-exoplayer-dash): not served by Maven Central here. A byte range
 * (length -1 = to the end) of a URI, which may be null or relative.
 */
package androidx.media3.exoplayer.dash.manifest;

public final class RangedUri {
    public final long start;
    public final long length;
    public final String referenceUri;

    public RangedUri(long start, long length, String referenceUri) {
        this.start = start;
        this.length = length;
        this.referenceUri = referenceUri == null ? "" : referenceUri;
    }

    @Override
    public String toString() {
        return "RangedUri(" + referenceUri + ", " + start + ", " + length + ")";
    }
}
