/*
 * Stand-in for androidx.media3 (media3-exoplayer-dash): not served by Maven Central here.
 */
package androidx.media3.exoplayer.dash.manifest;

import java.util.List;

public final class Period {
    public final List<AdaptationSet> adaptationSets;

    public Period(List<AdaptationSet> adaptationSets) {
        this.adaptationSets = adaptationSets;
    }
}
