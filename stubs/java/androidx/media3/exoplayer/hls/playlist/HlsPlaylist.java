/*
 * Stand-in for androidx.media3 (media3-exoplayer-hls): not served by Maven Central here. What a
 * playlist parser gives: a multivariant or a media playlist.
 */
package androidx.media3.exoplayer.hls.playlist;

public abstract class HlsPlaylist {
}
