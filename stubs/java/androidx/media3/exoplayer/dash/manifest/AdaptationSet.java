/*
 * Stand-in for androidx.media3 (media3-exoplayer-dash): not served by Maven Central here.
 */
package androidx.media3.exoplayer.dash.manifest;

import java.util.List;

public final class AdaptationSet {
    /** A C.TRACK_TYPE_* value. */
    public final int type;
    public final List<Representation> representations;

    public AdaptationSet(int type, List<Representation> representations) {
        this.type = type;
        this.representations = representations;
    }
}
