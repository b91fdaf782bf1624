/*
 * Stand-in for androidx.media3 (media3-exoplayer) AnalyticsListener.EventTime: not served by Maven
 * Central here; top-level under the binary name the app imports.
 */
package androidx.media3.exoplayer.analytics;

public final class AnalyticsListener$EventTime {
    public final long realtimeMs;
    public final int windowIndex;

    public AnalyticsListener$EventTime(long realtimeMs, int windowIndex) {
        this.realtimeMs = realtimeMs;
        this.windowIndex = windowIndex;
    }
}
