/*
 * Stand-in for androidx.media3 (media3-exoplayer): not served by Maven Central here. Keeps its
 * builder's settings; the fields are the ones the app's merged code reads.
 */
package androidx.media3.exoplayer.audio;

import androidx.media3.common.AdOverlayInfo;

public final class DefaultAudioSink {
    public final DefaultAudioSink$Builder builder;
    public long accumulatedSkippedSilenceDurationUs;
    /** The sink's listener; its view is the audio renderer. */
    public AdOverlayInfo listener;

    public DefaultAudioSink(DefaultAudioSink$Builder builder) {
        this.builder = builder;
    }
}
