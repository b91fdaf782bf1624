/*
 * Stand-in for androidx.media3 (media3-exoplayer-hls): not served by Maven Central here. Makes the
 * parsers the player uses for the master playlist and for each media playlist load.
 */
package androidx.media3.exoplayer.hls.playlist;

import androidx.media3.exoplayer.upstream.ParsingLoadable$Parser;

public interface HlsPlaylistParserFactory {
    ParsingLoadable$Parser createPlaylistParser();

    ParsingLoadable$Parser createPlaylistParser(HlsMultivariantPlaylist multivariantPlaylist,
            HlsMediaPlaylist previousMediaPlaylist);
}
