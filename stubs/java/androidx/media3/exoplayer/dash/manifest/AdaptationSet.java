/*
 * Stand-in for androidx.media3 (media3-exoplayer-dash): not served by Maven Central here.
 */
package androidx.media3.exoplayer.dash.manifest;

import java.util.Collections;
import java.util.List;

public final class AdaptationSet {
    public final long id;
    /** A C.TRACK_TYPE_* value. */
    public final int type;
    public final List<Representation> representations;

    public AdaptationSet(long id, int type, List<Representation> representations) {
        this.id = id;
        this.type = type;
        this.representations = Collections.unmodifiableList(representations);
    }
}
