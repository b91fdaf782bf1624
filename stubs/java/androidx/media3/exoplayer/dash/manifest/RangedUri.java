/*
 * Stand-in for androidx.media3 (media3-exoplayer-dash): not served by Maven Central here. Made only by
 * the app's merged segment index (SyncCore.House kind 1), which nothing creates: it keeps nothing.
 */
package androidx.media3.exoplayer.dash.manifest;

public final class RangedUri {
    public RangedUri(String referenceUri, long start, long length) {
    }
}
