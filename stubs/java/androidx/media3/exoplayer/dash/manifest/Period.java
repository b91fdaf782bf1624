/*
 * Stand-in for androidx.media3 (media3-exoplayer-dash): not served by Maven Central here.
 */
package androidx.media3.exoplayer.dash.manifest;

import java.util.Collections;
import java.util.List;

public final class Period {
    public final String id;
    public final long startMs;
    public final List<AdaptationSet> adaptationSets;

    public Period(String id, long startMs, List<AdaptationSet> adaptationSets) {
        this.id = id;
        this.startMs = startMs;
        this.adaptationSets = Collections.unmodifiableList(adaptationSets);
    }
}
