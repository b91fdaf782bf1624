/*
 * Stand-in for androidx.media3 (media3-exoplayer) MediaSource.MediaPeriodId: not served by Maven
 * Central here; top-level under the binary name the app imports. Only a type.
 */
package androidx.media3.exoplayer.source;

public final class MediaSource$MediaPeriodId {
}
