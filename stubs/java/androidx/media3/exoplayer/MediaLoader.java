/*
 * Part of the androidx.media3 stand-in (media3 is not served by Maven Central here): the stand-in
 * player's loading work, run on its background thread. It reads the media item through the source's
 * DataSource (so the app's data source runs), parses HLS playlists with the source's parser factory
 * and DASH manifests, fetches the first segment (and each new live one), and works out the video
 * format (RESOLUTION, else the segment's SPS), the duration and whether the stream is live. It
 * decodes nothing.
 */
package androidx.media3.exoplayer;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.container.NalUnitUtil;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.dash.manifest.AdaptationSet;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.DashManifestParser;
import androidx.media3.exoplayer.dash.manifest.Representation;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParserFactory;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker$PlaylistStuckException;
import androidx.media3.exoplayer.source.MediaSource;

import app.dalnevia.sports.Http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaLoader {
    /** What a load found, and the state live HLS refreshes carry on. */
    public static final class Loaded {
        public Format videoFormat;
        public Tracks tracks = Tracks.EMPTY;
        /** C.TIME_UNSET when live or unknown. */
        public long durationMs = C.TIME_UNSET;
        public boolean live;
        /** Length of the stream known so far (the live window grows as the playlist does). */
        public long windowMs;
        public long defaultPositionMs;
        public long targetDurationMs;
        // HLS
        public DataSource.Factory factory;
        public HlsPlaylistParserFactory parsers;
        public HlsMultivariantPlaylist multivariant;
        public HlsMediaPlaylist media;
        public Uri mediaUri;
        public long lastChangeRealtime;
    }

    private MediaLoader() {}

    public static Loaded load(MediaSource source, DataSource.Factory fallback, TrackSelectionParameters params,
            long startPositionMs) throws IOException {
        Uri uri = source.getMediaItem().uri;
        if (source instanceof HlsMediaSource) {
            HlsMediaSource hls = (HlsMediaSource) source;
            Fetched top = fetch(hls.dataSourceFactory, new DataSpec(uri));
            return loadHls(hls.dataSourceFactory, hls.playlistParserFactory, top, params, startPositionMs);
        }
        if (source instanceof DashMediaSource) {
            DashMediaSource dash = (DashMediaSource) source;
            if (dash.drmSessionManagerProvider != null) dash.drmSessionManagerProvider.get(source.getMediaItem());
            Fetched top = fetch(dash.dataSourceFactory, new DataSpec(uri));
            return loadDash(top, params);
        }
        // A plain media item: an HLS playlist, a DASH manifest or media whose first bytes may hold an SPS.
        Fetched top = fetch(fallback, new DataSpec(uri));
        String head = new String(top.bytes, 0, Math.min(top.bytes.length, 1024), StandardCharsets.UTF_8);
        if (head.trim().startsWith("#EXTM3U") || head.startsWith("\uFEFF#EXTM3U")) {
            return loadHls(fallback, new HlsMediaSource.DefaultHlsPlaylistParserFactory(), top, params, startPositionMs);
        }
        if (head.contains("<MPD")) return loadDash(top, params);
        Loaded loaded = new Loaded();
        loaded.videoFormat = spsFormat(top.bytes, null);
        if (loaded.videoFormat != null) {
            loaded.tracks = new Tracks(Collections.singletonList(new Tracks.Group(C.TRACK_TYPE_VIDEO, loaded.videoFormat)));
        }
        return loaded;
    }

    // ---- HLS

    private static Loaded loadHls(DataSource.Factory factory, HlsPlaylistParserFactory parsers, Fetched top,
            TrackSelectionParameters params, long startPositionMs) throws IOException {
        Loaded loaded = new Loaded();
        loaded.factory = factory;
        loaded.parsers = parsers;
        HlsPlaylist playlist = (HlsPlaylist) parsers.createPlaylistParser().parse(top.uri, new ByteArrayInputStream(top.bytes));
        HlsMediaPlaylist media;
        if (playlist instanceof HlsMultivariantPlaylist) {
            HlsMultivariantPlaylist master = (HlsMultivariantPlaylist) playlist;
            loaded.multivariant = master;
            if (master.variants.isEmpty()) throw new IOException("Multivariant playlist without variants");
            ArrayList<Format> formats = new ArrayList<>();
            for (HlsMultivariantPlaylist.Variant v : master.variants) formats.add(v.format);
            HlsMultivariantPlaylist.Variant chosen = master.variants.get(choose(formats, params));
            loaded.videoFormat = hasVideo(chosen.format) ? chosen.format : null;
            loaded.tracks = new Tracks(Collections.singletonList(
                    new Tracks.Group(C.TRACK_TYPE_VIDEO, formats.toArray(new Format[0]))));
            Fetched mediaBytes = fetch(factory, new DataSpec(chosen.url));
            media = (HlsMediaPlaylist) parsers.createPlaylistParser(master, null).parse(mediaBytes.uri,
                    new ByteArrayInputStream(mediaBytes.bytes));
            loaded.mediaUri = mediaBytes.uri;
        } else {
            media = (HlsMediaPlaylist) playlist;
            loaded.mediaUri = top.uri;
        }
        loaded.media = media;
        loaded.live = !media.hasEndTag && media.playlistType != HlsMediaPlaylist.PLAYLIST_TYPE_VOD;
        loaded.targetDurationMs = media.targetDurationUs / 1000;
        loaded.windowMs = media.durationUs / 1000;
        loaded.durationMs = loaded.live ? C.TIME_UNSET : loaded.windowMs;
        loaded.defaultPositionMs = loaded.live ? Math.max(0, loaded.windowMs - 3 * loaded.targetDurationMs) : 0;
        loaded.lastChangeRealtime = android.os.SystemClock.elapsedRealtime();
        long position = startPositionMs == C.TIME_UNSET ? loaded.defaultPositionMs : startPositionMs;
        int index = segmentAt(media, position);
        if (index >= 0) {
            byte[] segment = fetchSegment(loaded, index);
            if (loaded.videoFormat == null || loaded.videoFormat.height <= 0) {
                Format fromSps = spsFormat(segment, loaded.videoFormat);
                if (fromSps != null) loaded.videoFormat = fromSps;
            }
        }
        if (loaded.multivariant == null && loaded.videoFormat != null) {
            loaded.tracks = new Tracks(Collections.singletonList(new Tracks.Group(C.TRACK_TYPE_VIDEO, loaded.videoFormat)));
        }
        return loaded;
    }

    /**
     * Reloads a live media playlist through the parser factory (given the multivariant and previous
     * playlists), grows the window by the segments that appeared and fetches the newest; throws
     * HlsPlaylistTracker$PlaylistStuckException once it has not grown for 3.5 target durations.
     */
    public static void refresh(Loaded loaded) throws IOException {
        Fetched bytes = fetch(loaded.factory, new DataSpec(loaded.mediaUri));
        HlsMediaPlaylist previous = loaded.media;
        HlsMediaPlaylist next = (HlsMediaPlaylist) loaded.parsers.createPlaylistParser(loaded.multivariant, previous)
                .parse(bytes.uri, new ByteArrayInputStream(bytes.bytes));
        long now = android.os.SystemClock.elapsedRealtime();
        long previousEnd = previous.mediaSequence + previous.segments.size();
        long nextEnd = next.mediaSequence + next.segments.size();
        long grownMs = 0;
        for (int i = 0; i < next.segments.size(); i++) {
            if (next.mediaSequence + i >= previousEnd) grownMs += next.segments.get(i).durationUs / 1000;
        }
        loaded.media = next;
        if (nextEnd > previousEnd || next.hasEndTag) {
            loaded.lastChangeRealtime = now;
            if (nextEnd > previousEnd) fetchSegment(loaded, next.segments.size() - 1);
        } else if (now - loaded.lastChangeRealtime > loaded.targetDurationMs * 7 / 2) {
            throw new HlsPlaylistTracker$PlaylistStuckException(loaded.mediaUri.toString());
        }
        loaded.windowMs += grownMs;
        if (next.hasEndTag) {
            loaded.live = false;
            loaded.durationMs = loaded.windowMs;
        }
        loaded.targetDurationMs = next.targetDurationUs / 1000;
    }

    private static int segmentAt(HlsMediaPlaylist media, long positionMs) {
        List<HlsMediaPlaylist.Segment> segments = media.segments;
        for (int i = segments.size() - 1; i >= 0; i--) {
            if (segments.get(i).relativeStartTimeUs / 1000 <= positionMs) return i;
        }
        return segments.isEmpty() ? -1 : 0;
    }

    private static byte[] fetchSegment(Loaded loaded, int index) throws IOException {
        String url = loaded.media.segments.get(index).url;
        return fetch(loaded.factory, new DataSpec(Uri.parse(Http.resolve(loaded.mediaUri.toString(), url)))).bytes;
    }

    // ---- DASH

    private static Loaded loadDash(Fetched top, TrackSelectionParameters params) throws IOException {
        DashManifest manifest = new DashManifestParser().parse(top.uri, new ByteArrayInputStream(top.bytes));
        Loaded loaded = new Loaded();
        ArrayList<Format> formats = new ArrayList<>();
        for (int p = 0; p < manifest.getPeriodCount(); p++) {
            for (AdaptationSet set : manifest.getPeriod(p).adaptationSets) {
                if (set.type != C.TRACK_TYPE_VIDEO) continue;
                for (Representation r : set.representations) formats.add(r.format);
            }
        }
        if (!formats.isEmpty()) {
            loaded.videoFormat = formats.get(choose(formats, params));
            loaded.tracks = new Tracks(Collections.singletonList(new Tracks.Group(C.TRACK_TYPE_VIDEO, formats.toArray(new Format[0]))));
        }
        loaded.live = manifest.dynamic;
        loaded.durationMs = manifest.dynamic ? C.TIME_UNSET : manifest.durationMs;
        loaded.windowMs = manifest.durationMs == C.TIME_UNSET ? 0 : manifest.durationMs;
        return loaded;
    }

    // ---- shared

    /** The video format a sequence parameter set in these bytes gives (over base's other fields), or null. */
    static Format spsFormat(byte[] data, Format base) {
        for (int i = 0; i + 4 < data.length; i++) {
            if (data[i] != 0 || data[i + 1] != 0 || data[i + 2] != 1) continue;
            int nal = i + 3;
            int limit = data.length;
            for (int j = nal; j + 2 < data.length; j++) {
                if (data[j] == 0 && data[j + 1] == 0 && (data[j + 2] == 1 || data[j + 2] == 0)) {
                    limit = j;
                    break;
                }
            }
            try {
                NalUnitUtil.SpsData sps;
                String mime;
                if ((data[nal] & 0x1F) == 7 && (data[nal] & 0x80) == 0) {
                    sps = NalUnitUtil.parseSpsNalUnit(data, nal, limit);
                    mime = "video/avc";
                } else if (((data[nal] >> 1) & 0x3F) == 33 && nal + 1 < data.length && data[nal + 1] == 1) {
                    sps = NalUnitUtil.parseH265SpsNalUnit(data, nal, limit, null);
                    mime = "video/hevc";
                } else {
                    continue;
                }
                if (sps.width <= 0 || sps.height <= 0) continue;
                Format.Builder f = new Format.Builder();
                if (base != null) {
                    f.codecs = base.codecs;
                    f.bitrate = base.bitrate;
                    f.frameRate = base.frameRate;
                }
                f.sampleMimeType = base != null && base.sampleMimeType != null ? base.sampleMimeType : mime;
                f.width = sps.width;
                f.height = sps.height;
                return new Format(f);
            } catch (RuntimeException notAnSps) {
                // keep looking
            }
        }
        return null;
    }

    private static boolean hasVideo(Format format) {
        return format.height > 0 || format.width > 0 || format.sampleMimeType != null && format.sampleMimeType.startsWith("video/")
                || format.codecs == null;
    }

    /**
     * The highest-bitrate format within the caps (unknown sizes pass); the lowest-bitrate one when
     * none fits.
     */
    static int choose(List<Format> formats, TrackSelectionParameters params) {
        int best = -1, lowest = 0;
        for (int i = 0; i < formats.size(); i++) {
            Format f = formats.get(i);
            if (f.bitrate < formats.get(lowest).bitrate) lowest = i;
            boolean fits = (f.width <= 0 || f.width <= params.maxVideoWidth) && (f.height <= 0 || f.height <= params.maxVideoHeight)
                    && (f.frameRate <= 0 || f.frameRate <= params.maxVideoFrameRate);
            if (fits && (best == -1 || f.bitrate > formats.get(best).bitrate)) best = i;
        }
        return best == -1 ? lowest : best;
    }

    static final class Fetched {
        final Uri uri;
        final byte[] bytes;

        Fetched(Uri uri, byte[] bytes) {
            this.uri = uri;
            this.bytes = bytes;
        }
    }

    /** Reads a spec whole through a new source of the factory. */
    static Fetched fetch(DataSource.Factory factory, DataSpec spec) throws IOException {
        DataSource source = factory.createDataSource();
        try {
            source.open(spec);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            for (int n; (n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) out.write(buffer, 0, n);
            Uri read = source.getUri();
            return new Fetched(read != null ? read : spec.uri, out.toByteArray());
        } finally {
            source.close();
        }
    }
}
