/*
 * Stand-in for a shrunk androidx.media3 (media3-exoplayer) class: not served by Maven Central here.
 * The app only uses its DEFAULT value as a buffer-size provider.
 */
package androidx.media3.exoplayer.audio;

public final class AudioSink$AudioTrackConfig {
    public static final AudioSink$AudioTrackConfig DEFAULT = new AudioSink$AudioTrackConfig();
}
