/*
 * Stand-in for androidx.media3 (media3-exoplayer) AnalyticsListener.EventTime: not served by Maven
 * Central here; top-level under the binary name the app imports. No listener of the app reads it.
 */
package androidx.media3.exoplayer.analytics;

public final class AnalyticsListener$EventTime {
}
