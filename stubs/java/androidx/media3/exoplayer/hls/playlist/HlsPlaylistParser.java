/*
 * Stand-in for androidx.media3 (media3-exoplayer-hls): not served by Maven Central here. Parses an
 * HLS playlist (RFC 8216) into a multivariant playlist (when it has EXT-X-STREAM-INF) or a media
 * playlist, with the tags the player and the app read. Written from the RFC; the previous playlists
 * given to the constructor are not needed for full (non-delta) playlists.
 */
package androidx.media3.exoplayer.hls.playlist;

import android.net.Uri;

import androidx.media3.common.Format;
import androidx.media3.common.ParserException;
import androidx.media3.exoplayer.upstream.ParsingLoadable$Parser;

import app.dalnevia.sports.Http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class HlsPlaylistParser implements ParsingLoadable$Parser<HlsPlaylist> {
    public HlsPlaylistParser() {
    }

    public HlsPlaylistParser(HlsMultivariantPlaylist multivariantPlaylist, HlsMediaPlaylist previousMediaPlaylist) {
    }

    @Override
    public HlsPlaylist parse(Uri uri, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        ArrayList<String> lines = new ArrayList<>();
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (!line.isEmpty()) lines.add(line);
        }
        if (lines.isEmpty() || !lines.get(0).replace("\uFEFF", "").startsWith("#EXTM3U")) {
            throw ParserException.createForMalformedManifest("Input does not start with the #EXTM3U header.", null);
        }
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF")) return parseMultivariant(uri.toString(), lines);
        }
        return parseMedia(lines);
    }

    private static HlsMultivariantPlaylist parseMultivariant(String base, List<String> lines) throws ParserException {
        ArrayList<HlsMultivariantPlaylist.Variant> variants = new ArrayList<>();
        ArrayList<HlsMultivariantPlaylist.Rendition> videos = new ArrayList<>();
        ArrayList<HlsMultivariantPlaylist.Rendition> audios = new ArrayList<>();
        ArrayList<HlsMultivariantPlaylist.Rendition> subtitles = new ArrayList<>();
        HlsMultivariantPlaylist.ContentSteeringInfo steering = null;
        Map<String, String> pendingVariant = null;
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                pendingVariant = attributes(line);
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> a = attributes(line);
                String type = a.get("TYPE");
                String uriText = a.get("URI");
                HlsMultivariantPlaylist.Rendition rendition = new HlsMultivariantPlaylist.Rendition(
                        uriText == null ? null : Uri.parse(Http.resolve(base, uriText)), new Format(new Format.Builder()),
                        a.get("GROUP-ID"), a.get("NAME"), a.get("STABLE-RENDITION-ID"));
                if ("VIDEO".equals(type)) videos.add(rendition);
                else if ("AUDIO".equals(type)) audios.add(rendition);
                else if ("SUBTITLES".equals(type)) subtitles.add(rendition);
            } else if (line.startsWith("#EXT-X-CONTENT-STEERING:")) {
                steering = new HlsMultivariantPlaylist.ContentSteeringInfo();
            } else if (!line.startsWith("#") && pendingVariant != null) {
                Map<String, String> a = pendingVariant;
                pendingVariant = null;
                Format.Builder f = new Format.Builder();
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
                variants.add(new HlsMultivariantPlaylist.Variant(Uri.parse(Http.resolve(base, line)), new Format(f),
                        a.get("STABLE-VARIANT-ID"), a.get("PATHWAY-ID"), a.get("VIDEO"), a.get("AUDIO"), a.get("SUBTITLES")));
            }
        }
        return new HlsMultivariantPlaylist(variants, videos, audios, subtitles, steering);
    }

    private static HlsMediaPlaylist parseMedia(List<String> lines) throws ParserException {
        ArrayList<HlsMediaPlaylist.Segment> segments = new ArrayList<>();
        int playlistType = HlsMediaPlaylist.PLAYLIST_TYPE_UNKNOWN;
        long mediaSequence = 0;
        long targetDurationUs = 0;
        boolean hasEndTag = false;
        long segmentDurationUs = -1;
        long elapsedUs = 0;
        for (String line : lines) {
            if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                targetDurationUs = parseLong(value(line), line) * 1_000_000L;
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                mediaSequence = parseLong(value(line), line);
            } else if (line.startsWith("#EXT-X-PLAYLIST-TYPE:")) {
                if ("VOD".equals(value(line))) playlistType = HlsMediaPlaylist.PLAYLIST_TYPE_VOD;
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                hasEndTag = true;
            } else if (line.startsWith("#EXTINF:")) {
                String text = value(line);
                int comma = text.indexOf(',');
                try {
                    segmentDurationUs = (long) (Double.parseDouble((comma >= 0 ? text.substring(0, comma) : text).trim()) * 1_000_000);
                } catch (NumberFormatException e) {
                    throw ParserException.createForMalformedManifest("Bad EXTINF: " + line, e);
                }
            } else if (!line.startsWith("#")) {
                if (segmentDurationUs < 0) {
                    throw ParserException.createForMalformedManifest("Segment without #EXTINF: " + line, null);
                }
                segments.add(new HlsMediaPlaylist.Segment(line, segmentDurationUs, elapsedUs));
                elapsedUs += segmentDurationUs;
                segmentDurationUs = -1;
            }
        }
        return new HlsMediaPlaylist(playlistType, mediaSequence, targetDurationUs, hasEndTag, segments);
    }

    /** The video sample type named by a CODECS list, or null. */
    public static String videoMimeType(String codecs) {
        if (codecs == null) return null;
        for (String codec : codecs.split(",")) {
            String c = codec.trim().toLowerCase(Locale.US);
            if (c.startsWith("avc")) return "video/avc";
            if (c.startsWith("hvc1") || c.startsWith("hev1")) return "video/hevc";
        }
        return null;
    }

    private static String value(String line) {
        return line.substring(line.indexOf(':') + 1).trim();
    }

    /** NAME=value pairs after the colon; quoted values may hold commas. Names are kept as written. */
    private static Map<String, String> attributes(String line) {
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
