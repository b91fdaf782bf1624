/*
 * Stand-in for androidx.media3 (media3-exoplayer-hls): not served by Maven Central here. Parses an
 * HLS playlist (RFC 8216) into a multivariant playlist (when it has EXT-X-STREAM-INF) or a media
 * playlist. Written from the RFC; the previous playlists given to the constructor are kept but not
 * needed for full (non-delta) playlists.
 */
package androidx.media3.exoplayer.hls.playlist;

import android.net.Uri;

import androidx.media3.common.Format;
import androidx.media3.common.ParserException;
import androidx.media3.exoplayer.upstream.ParsingLoadable$Parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class HlsPlaylistParser implements ParsingLoadable$Parser<HlsPlaylist> {
    public final HlsMultivariantPlaylist multivariantPlaylist;
    public final HlsMediaPlaylist previousMediaPlaylist;

    public HlsPlaylistParser() {
        this(null, null);
    }

    public HlsPlaylistParser(HlsMultivariantPlaylist multivariantPlaylist, HlsMediaPlaylist previousMediaPlaylist) {
        this.multivariantPlaylist = multivariantPlaylist;
        this.previousMediaPlaylist = previousMediaPlaylist;
    }

    @Override
    public HlsPlaylist parse(Uri uri, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        ArrayList<String> lines = new ArrayList<>();
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (!line.isEmpty()) lines.add(line);
        }
        if (lines.isEmpty() || !stripBom(lines.get(0)).startsWith("#EXTM3U")) {
            throw ParserException.createForMalformedManifest("Input does not start with the #EXTM3U header.", null);
        }
        String base = uri.toString();
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF")) return parseMultivariant(base, lines);
        }
        return parseMedia(base, lines);
    }

    private static String stripBom(String line) {
        return line.startsWith("\uFEFF") ? line.substring(1) : line;
    }

    private static HlsMultivariantPlaylist parseMultivariant(String base, List<String> lines) throws ParserException {
        ArrayList<String> tags = new ArrayList<>();
        ArrayList<HlsMultivariantPlaylist.Variant> variants = new ArrayList<>();
        ArrayList<HlsMultivariantPlaylist.Rendition> videos = new ArrayList<>();
        ArrayList<HlsMultivariantPlaylist.Rendition> audios = new ArrayList<>();
        ArrayList<HlsMultivariantPlaylist.Rendition> subtitles = new ArrayList<>();
        ArrayList<HlsMultivariantPlaylist.Rendition> captions = new ArrayList<>();
        HlsMultivariantPlaylist.ContentSteeringInfo steering = null;
        boolean independent = false;
        Map<String, String> pendingVariant = null;
        for (String line : lines) {
            if (line.startsWith("#EXT")) tags.add(line);
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                pendingVariant = attributes(line);
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> a = attributes(line);
                String type = a.get("TYPE");
                String uriText = a.get("URI");
                Format.Builder f = new Format.Builder();
                f.id = a.get("GROUP-ID") + ":" + a.get("NAME");
                f.label = a.get("NAME");
                f.language = a.get("LANGUAGE");
                f.containerMimeType = "application/x-mpegURL";
                HlsMultivariantPlaylist.Rendition rendition = new HlsMultivariantPlaylist.Rendition(
                        uriText == null ? null : Uri.parse(resolve(base, uriText)), new Format(f), a.get("GROUP-ID"),
                        a.get("NAME"), a.get("STABLE-RENDITION-ID"));
                if ("VIDEO".equals(type)) videos.add(rendition);
                else if ("AUDIO".equals(type)) audios.add(rendition);
                else if ("SUBTITLES".equals(type)) subtitles.add(rendition);
                else if ("CLOSED-CAPTIONS".equals(type)) captions.add(rendition);
            } else if (line.startsWith("#EXT-X-CONTENT-STEERING:")) {
                Map<String, String> a = attributes(line);
                steering = new HlsMultivariantPlaylist.ContentSteeringInfo(a.get("SERVER-URI"), a.get("PATHWAY-ID"));
            } else if (line.startsWith("#EXT-X-INDEPENDENT-SEGMENTS")) {
                independent = true;
            } else if (!line.startsWith("#") && pendingVariant != null) {
                Map<String, String> a = pendingVariant;
                pendingVariant = null;
                Format.Builder f = new Format.Builder();
                f.id = Integer.toString(variants.size());
                f.containerMimeType = "application/x-mpegURL";
                f.codecs = a.get("CODECS");
                f.sampleMimeType = videoMimeType(f.codecs);
                String bandwidth = a.containsKey("BANDWIDTH") ? a.get("BANDWIDTH") : a.get("AVERAGE-BANDWIDTH");
                if (bandwidth != null) f.bitrate = parseInt(bandwidth, line);
                String resolution = a.get("RESOLUTION");
                if (resolution != null) {
                    int x = resolution.toLowerCase(Locale.US).indexOf('x');
                    if (x > 0) {
                        f.width = parseInt(resolution.substring(0, x), line);
                        f.height = parseInt(resolution.substring(x + 1), line);
                    }
                }
                String frameRate = a.get("FRAME-RATE");
                if (frameRate != null) {
                    try {
                        f.frameRate = Float.parseFloat(frameRate);
                    } catch (NumberFormatException e) {
                        throw ParserException.createForMalformedManifest("Bad FRAME-RATE: " + frameRate, e);
                    }
                }
                variants.add(new HlsMultivariantPlaylist.Variant(Uri.parse(resolve(base, line)), new Format(f),
                        a.get("STABLE-VARIANT-ID"), a.get("PATHWAY-ID"), a.get("VIDEO"), a.get("AUDIO"),
                        a.get("SUBTITLES"), a.get("CLOSED-CAPTIONS")));
            }
        }
        return new HlsMultivariantPlaylist(base, tags, variants, videos, audios, subtitles, captions, steering, independent);
    }

    private static HlsMediaPlaylist parseMedia(String base, List<String> lines) throws ParserException {
        ArrayList<String> tags = new ArrayList<>();
        ArrayList<HlsMediaPlaylist.Segment> segments = new ArrayList<>();
        int playlistType = HlsMediaPlaylist.PLAYLIST_TYPE_UNKNOWN;
        long mediaSequence = 0;
        int discontinuitySequence = 0;
        long targetDurationUs = 0;
        long startTimeUs = 0;
        boolean hasProgramDateTime = false;
        boolean hasEndTag = false;
        boolean independent = false;
        long segmentDurationUs = -1;
        String segmentTitle = null;
        long rangeOffset = -1, rangeLength = -1, nextRangeStart = 0;
        int relativeDiscontinuity = 0;
        long elapsedUs = 0;
        long pendingDateUs = -1;
        for (String line : lines) {
            if (line.startsWith("#EXT")) tags.add(line);
            if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                targetDurationUs = parseLong(value(line), line) * 1_000_000L;
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                mediaSequence = parseLong(value(line), line);
            } else if (line.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE:")) {
                discontinuitySequence = (int) parseLong(value(line), line);
            } else if (line.startsWith("#EXT-X-DISCONTINUITY")) {
                relativeDiscontinuity++;
            } else if (line.startsWith("#EXT-X-PLAYLIST-TYPE:")) {
                String type = value(line);
                playlistType = "VOD".equals(type) ? HlsMediaPlaylist.PLAYLIST_TYPE_VOD
                        : "EVENT".equals(type) ? HlsMediaPlaylist.PLAYLIST_TYPE_EVENT : HlsMediaPlaylist.PLAYLIST_TYPE_UNKNOWN;
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                hasEndTag = true;
            } else if (line.startsWith("#EXT-X-INDEPENDENT-SEGMENTS")) {
                independent = true;
            } else if (line.startsWith("#EXT-X-PROGRAM-DATE-TIME:")) {
                try {
                    pendingDateUs = OffsetDateTime.parse(value(line)).toInstant().toEpochMilli() * 1000L;
                } catch (RuntimeException e) {
                    throw ParserException.createForMalformedManifest("Bad EXT-X-PROGRAM-DATE-TIME: " + line, e);
                }
            } else if (line.startsWith("#EXTINF:")) {
                String text = value(line);
                int comma = text.indexOf(',');
                String seconds = comma >= 0 ? text.substring(0, comma) : text;
                segmentTitle = comma >= 0 ? text.substring(comma + 1) : "";
                try {
                    segmentDurationUs = (long) (Double.parseDouble(seconds.trim()) * 1_000_000);
                } catch (NumberFormatException e) {
                    throw ParserException.createForMalformedManifest("Bad EXTINF: " + line, e);
                }
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                String text = value(line);
                int at = text.indexOf('@');
                rangeLength = parseLong(at >= 0 ? text.substring(0, at) : text, line);
                rangeOffset = at >= 0 ? parseLong(text.substring(at + 1), line) : nextRangeStart;
            } else if (!line.startsWith("#")) {
                if (segmentDurationUs < 0) {
                    throw ParserException.createForMalformedManifest("Segment without #EXTINF: " + line, null);
                }
                if (pendingDateUs >= 0) {
                    if (!hasProgramDateTime) startTimeUs = pendingDateUs - elapsedUs;
                    hasProgramDateTime = true;
                    pendingDateUs = -1;
                }
                segments.add(new HlsMediaPlaylist.Segment(line, segmentDurationUs, segmentTitle, elapsedUs,
                        relativeDiscontinuity, rangeOffset, rangeLength));
                elapsedUs += segmentDurationUs;
                if (rangeLength != -1) nextRangeStart = rangeOffset + rangeLength;
                segmentDurationUs = -1;
                segmentTitle = null;
                rangeOffset = -1;
                rangeLength = -1;
            }
        }
        return new HlsMediaPlaylist(base, tags, playlistType, mediaSequence, discontinuitySequence, targetDurationUs,
                startTimeUs, hasProgramDateTime, hasEndTag, segments, independent);
    }

    /** The video sample type named by a CODECS list, or null. */
    public static String videoMimeType(String codecs) {
        if (codecs == null) return null;
        for (String codec : codecs.split(",")) {
            String c = codec.trim().toLowerCase(Locale.US);
            if (c.startsWith("avc")) return "video/avc";
            if (c.startsWith("hvc1") || c.startsWith("hev1")) return "video/hevc";
            if (c.startsWith("vp09") || c.startsWith("vp9")) return "video/x-vnd.on2.vp9";
            if (c.startsWith("av01")) return "video/av01";
            if (c.startsWith("mp4v")) return "video/mp4v-es";
        }
        return null;
    }

    /** Resolves a playlist reference against the playlist's own URI. */
    public static String resolve(String base, String reference) {
        try {
            return new URL(new URL(base), reference).toString();
        } catch (Exception e) {
            return reference;
        }
    }

    private static String value(String line) {
        return line.substring(line.indexOf(':') + 1).trim();
    }

    /** NAME=value pairs after the colon; quoted values may hold commas. Names are kept as written. */
    public static Map<String, String> attributes(String line) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        String text = value(line);
        int i = 0, n = text.length();
        while (i < n) {
            int eq = text.indexOf('=', i);
            if (eq < 0) break;
            String name = text.substring(i, eq).trim();
            int j = eq + 1;
            String val;
            if (j < n && text.charAt(j) == '"') {
                int close = text.indexOf('"', j + 1);
                if (close < 0) close = n;
                val = text.substring(j + 1, close);
                j = close + 1;
                int comma = text.indexOf(',', j);
                i = comma < 0 ? n : comma + 1;
            } else {
                int comma = text.indexOf(',', j);
                val = text.substring(j, comma < 0 ? n : comma).trim();
                i = comma < 0 ? n : comma + 1;
            }
            map.put(name, val);
        }
        return map;
    }

    private static int parseInt(String text, String line) throws ParserException {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw ParserException.createForMalformedManifest("Bad number in: " + line, e);
        }
    }

    private static long parseLong(String text, String line) throws ParserException {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            throw ParserException.createForMalformedManifest("Bad number in: " + line, e);
        }
    }
}
