/*
 * Stand-in for androidx.media3 (media3-exoplayer): not served by Maven Central here. Keeps what its
 * builder was given; the stand-in player plays no audio.
 */
package androidx.media3.exoplayer.audio;

public final class AudioTrackAudioOutputProvider {
    public final AudioTrackAudioOutputProvider$Builder builder;

    public AudioTrackAudioOutputProvider(AudioTrackAudioOutputProvider$Builder builder) {
        this.builder = builder;
    }
}
