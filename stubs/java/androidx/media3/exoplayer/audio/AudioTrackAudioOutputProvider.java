/*
 * Stand-in for androidx.media3 (media3-exoplayer): not served by Maven Central here. The stand-in
 * player plays no audio, so it keeps nothing of its builder.
 */
package androidx.media3.exoplayer.audio;

public final class AudioTrackAudioOutputProvider {
    public AudioTrackAudioOutputProvider(AudioTrackAudioOutputProvider$Builder builder) {
    }
}
