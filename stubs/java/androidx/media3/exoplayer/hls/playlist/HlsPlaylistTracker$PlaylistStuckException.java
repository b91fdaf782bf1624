/*
 * Stand-in for androidx.media3 (media3-exoplayer-hls) HlsPlaylistTracker.PlaylistStuckException: not
 * served by Maven Central here; top-level under the binary name the app imports. A live playlist
 * that stopped advancing.
 */
package androidx.media3.exoplayer.hls.playlist;

import java.io.IOException;

public final class HlsPlaylistTracker$PlaylistStuckException extends IOException {
    public final String url;

    public HlsPlaylistTracker$PlaylistStuckException(String url) {
        super("Playlist stuck: " + url);
        this.url = url;
    }
}
