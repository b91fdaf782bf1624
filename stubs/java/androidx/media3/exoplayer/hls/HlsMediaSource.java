/*
 * Stand-in for androidx.media3 (media3-exoplayer-hls): not served by Maven Central here. An HLS media
 * item with the data source and playlist parsers the stand-in player loads it with.
 */
package androidx.media3.exoplayer.hls;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParserFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.ParsingLoadable$Parser;

public final class HlsMediaSource implements MediaSource {
    public final MediaItem mediaItem;
    public final DataSource.Factory dataSourceFactory;
    public final HlsPlaylistParserFactory playlistParserFactory;

    public HlsMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory, HlsPlaylistParserFactory playlistParserFactory) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
        this.playlistParserFactory = playlistParserFactory;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;
        private HlsPlaylistParserFactory playlistParserFactory = new DefaultHlsPlaylistParserFactory();

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public Factory setPlaylistParserFactory(HlsPlaylistParserFactory playlistParserFactory) {
            this.playlistParserFactory = playlistParserFactory;
            return this;
        }

        public HlsMediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(mediaItem, dataSourceFactory, playlistParserFactory);
        }
    }

    /** The parsers used when none are given. */
    public static final class DefaultHlsPlaylistParserFactory implements HlsPlaylistParserFactory {
        @Override
        public ParsingLoadable$Parser createPlaylistParser() {
            return new HlsPlaylistParser();
        }

        @Override
        public ParsingLoadable$Parser createPlaylistParser(HlsMultivariantPlaylist multivariantPlaylist,
                HlsMediaPlaylist previousMediaPlaylist) {
            return new HlsPlaylistParser(multivariantPlaylist, previousMediaPlaylist);
        }
    }
}
