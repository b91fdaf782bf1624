/*
 * Stand-in for androidx.media3 (media3-exoplayer-dash): not served by Maven Central here.
 */
package androidx.media3.exoplayer.dash.manifest;

import java.util.List;

public final class DashManifest {
    /** mediaPresentationDuration in ms, or C.TIME_UNSET. */
    public final long durationMs;
    /** type="dynamic" (live). */
    public final boolean dynamic;
    private final List<Period> periods;

    public DashManifest(long durationMs, boolean dynamic, List<Period> periods) {
        this.durationMs = durationMs;
        this.dynamic = dynamic;
        this.periods = periods;
    }

    public int getPeriodCount() {
        return periods.size();
    }

    public Period getPeriod(int index) {
        return periods.get(index);
    }
}
