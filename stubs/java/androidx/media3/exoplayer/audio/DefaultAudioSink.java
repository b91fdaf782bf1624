/*
 * Stand-in for androidx.media3 (media3-exoplayer): not served by Maven Central here. Only the
 * fields the app's merged code reads.
 */
package androidx.media3.exoplayer.audio;

import androidx.media3.common.AdOverlayInfo;

public final class DefaultAudioSink {
    public long accumulatedSkippedSilenceDurationUs;
    /** The sink's listener; its view is the audio renderer. */
    public AdOverlayInfo listener;

    public DefaultAudioSink(DefaultAudioSink$Builder builder) {
    }
}
