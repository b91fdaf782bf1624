/*
 * Checks whether an HLS address leads to real media by loading its playlist, following master
 * playlists to the best-scored variant and probing the last available media segment. check drives
 * the whole path: it fetches pages and segments through read, which uses bare to retry without
 * Referer and Origin; it unwraps image-wrapped data, decrypts AES-128, and passes the bytes to
 * payload, which classifies them as MPEG-TS via tsStart or as fragmented MP4 via mp4. Every
 * outcome is a Result, and unknown marks an inconclusive check. stopped is called before each
 * network step, so a thread interrupt ends the check with InterruptedIOException.
 */
package app.dalnevia.sports;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class HlsProbe {
    /**
     * Matches one KEY=value pair of an attribute list: a quoted value goes to group 2 and may
     * contain commas, and an unquoted value goes to group 3 and runs to the next comma. For
     * example, BANDWIDTH=800000,CODECS="avc1,mp4a" yields BANDWIDTH→800000 and CODECS→avc1,mp4a.
     */
    public static final Pattern ATTR = Pattern.compile("(?:^|,)([A-Z0-9-]+)=(?:\"([^\"]*)\"|([^,]*))");
    /**
     * Matches an image extension at the end of the path or just before a query or fragment,
     * case-insensitively, so "seg1.JPG?x=1" matches; such segments are always fully verified.
     */
    public static final Pattern IMAGE_FILE = Pattern.compile("\\.(?:png|jpe?g|webp|gif)(?:[?#]|$)", Pattern.CASE_INSENSITIVE);
    // Optional per-thread gate held around the large reads of image-wrapped segments; null leaves them ungated.
    public static final ThreadLocal<Semaphore> imageGate = new ThreadLocal<>();

    /**
     * isInterrupted leaves the interrupt flag set, so later blocking calls still see the interrupt
     * after this throws.
     */
    public static void stopped() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Stream check stopped");
        }
    }

    /**
     * A non-null bodyText is used as the first playlist instead of fetching url. verify asks for a
     * full check, and playable allows image-wrapped segments to be unwrapped. refused is set only
     * when the text is not a playlist.
     */
    public static Result check(String url, HashMap<String, String> headers, String bodyText, ProbeListener probe, boolean verify, boolean playable) throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String playlistText;
        int playlist = 0;
        // Each pass handles one playlist, and a media playlist leaves the loop. A master playlist
        // found at level 2 gives up, so at most two master levels are followed.
        for (; ; playlist++) {
            stopped();
            if (bodyText == null) {
                HttpPage loaded;
                try {
                    try {
                        loaded = Resolver.playlistPage(url, headers, 5000);
                    } catch (HttpFailure error) {
                        // Only one retry is made: if bare returns null, the original failure is
                        // rethrown.
                        HashMap<String, String> bare = bare(headers, error);
                        if (bare == null) {
                            throw error;
                        }
                        loaded = Resolver.playlistPage(url, bare, 5000);
                    }
                } catch (IOException e) {
                    // Failures from either attempt are tagged as stage 1 before being rethrown.
                    FetchEvidence.stage(e, url, 1);
                    throw e;
                }
                // Later variant and segment lines resolve against the address the loaded page
                // reports.
                url = loaded.url;
                bodyText = loaded.body;
            }
            playlistText = bodyText.trim();
            // The byte-order mark is removed after trimming, so a BOM-prefixed playlist still
            // passes the #EXTM3U test.
            if (playlistText.startsWith("\uFEFF")) {
                playlistText = playlistText.substring(1);
            }
            if (!playlistText.startsWith("#EXTM3U")) {
                return new Result(false, false, true, "The source returned a page instead of an HLS playlist", null);
            }
            if (!playlistText.contains("#EXT-X-STREAM-INF:")) {
                break;
            }
            String[] lines = playlistText.split("\\r?\\n");
            String best = null;
            // score holds the pending STREAM-INF score until the next URI line. A value of -1
            // means no tag is pending, so URI lines without a preceding STREAM-INF are ignored.
            long bestScore = -1, score = -1;
            for (String raw : lines) {
                String line = raw.trim();
                if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    HashMap<String, String> attrs = attrs(line.substring(line.indexOf(':') + 1));
                    String resolution = attrs.get("RESOLUTION");
                    long pixels = 0;
                    if (resolution != null && resolution.matches("[0-9]+x[0-9]+")) {
                        try {
                            // Only the height after the 'x' counts; a missing or malformed
                            // RESOLUTION leaves it at 0.
                            pixels = Long.parseLong(resolution.substring(resolution.indexOf('x') + 1));
                        } catch (Exception ignored) {
                        }
                    }
                    // Height is capped and scaled so it always outweighs the capped bandwidth. For
                    // example, 1920x1080 at 5000000 scores 108005000000, which beats any 720-line
                    // variant. A missing BANDWIDTH makes parseLong throw, and the catch leaves it
                    // at 0.
                    pixels = Math.min(pixels, 10000L) * 100000000L;
                    long bandwidth = 0;
                    try {
                        bandwidth = Long.parseLong(attrs.get("BANDWIDTH"));
                    } catch (Exception ignored) {
                    }
                    score = pixels + Math.min(bandwidth, 99999999L);
                } else if (!line.isEmpty() && !line.startsWith("#") && score >= 0) {
                    // Strict comparison keeps the first of equally scored variants.
                    if (score > bestScore) {
                        bestScore = score;
                        best = address(url, line);
                    }
                    score = -1;
                }
            }
            if (best == null) {
                return unknown("The master playlist has no video variants");
            }
            if (playlist >= 2) {
                return unknown("Too many nested playlists to verify");
            }
            url = best;
            bodyText = null;
        }
        // KEY and MAP stay in force until replaced, while BYTERANGE and GAP apply only to the next
        // URI line and are reset after it. sequence advances for every URI, gaps included. For
        // example, MEDIA-SEQUENCE:100 followed by three URIs gives the last one the number 102.
        String[] lines = playlistText.split("\\r?\\n");
        String encryptionLine = null, segment = null, initLine = null, byteRangeLine = null;
        String segmentEncryption = null, segmentInit = null;
        boolean byteRangeStream = false, gap = false;
        long sequence = 0, segmentSequence = 0;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                try {
                    // Unsigned parsing accepts values up to 2^64-1; anything non-numeric ends the
                    // check as unknown.
                    sequence = Long.parseUnsignedLong(line.substring(line.indexOf(':') + 1));
                } catch (NumberFormatException ignored) {
                    return unknown("Invalid media sequence");
                }
            } else if (line.startsWith("#EXT-X-KEY:")) {
                encryptionLine = line.substring(line.indexOf(':') + 1);
            } else if (line.startsWith("#EXT-X-MAP:")) {
                initLine = line.substring(line.indexOf(':') + 1);
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                byteRangeLine = line.substring(line.indexOf(':') + 1);
            } else if (line.equals("#EXT-X-GAP")) {
                gap = true;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                if (!gap) {
                    // The last available segment is the one probed, with the tags in force for it.
                    segment = address(url, line);
                    segmentEncryption = encryptionLine;
                    // Only the chosen last segment's own BYTERANGE tag matters.
                    byteRangeStream = byteRangeLine != null;
                    segmentInit = initLine;
                    segmentSequence = sequence;
                }
                gap = false;
                byteRangeLine = null;
                sequence++;
            }
        }
        if (segment == null) {
            return unknown("The playlist has no available video segments yet");
        }
        if (byteRangeStream) {
            return unknown("Byte-range stream requires a playback check");
        }
        HashMap<String, String> encryption = attrs(segmentEncryption);
        String method = encryption.get("METHOD");
        // An absent method, NONE, or AES-128 with the identity key format passes; KEYFORMAT
        // defaults to identity when absent. Every other method ends the check as unknown.
        if (method != null && !method.equals("NONE") && !(method.equals("AES-128") && encryption.getOrDefault("KEYFORMAT", "identity").equals("identity"))) {
            return unknown("This encryption format requires a playback check");
        }
        stopped();
        // An image-extension segment forces full verification, and derigText additionally requires
        // playable.
        boolean fullVerify = verify || IMAGE_FILE.matcher(segment).find();
        boolean derigText = fullVerify && playable;
        Semaphore gate = imageGate.get();
        boolean gated = false;
        if (derigText && gate != null) {
            // Hold the gate across the fetch, unwrapping and decryption.
            gate.acquire();
            gated = true;
        }
        try {
            // There are three read tiers: the largest limit, with a longer timeout and a progress
            // callback, when unwrapping is allowed; 4500 bytes for other full checks; 256 KiB for
            // a quick probe. Failures are tagged as stage 2.
            byte[] video = read(segment, headers, derigText ? 12582913 : fullVerify ? 4500 : 256 << 10, derigText ? 10000 : 6000, 2, derigText ? new RedZone$$ExternalSyntheticLambda0(19) : null);
            if (Http.wrapped(video, video.length)) {
                // Without playable, unwrapping is never attempted and the result stays
                // inconclusive.
                if (!playable) {
                    return unknown("Image-wrapped video is checked as it plays");
                }
                if (!gated && gate != null) {
                    // Wrapped video found without holding the gate: take it before any larger read.
                    gate.acquire();
                    gated = true;
                }
                if (!derigText && video.length == 256 << 10) {
                    // The probe read filled its limit: fetch the whole wrapped segment before unwrapping it.
                    stopped();
                    video = read(segment, headers, 12582913, 10000, 2, null);
                }
                try {
                    video = Http.unwrap(video);
                } catch (InterruptedIOException e) {
                    throw e;
                } catch (IOException e) {
                    return new Result(true, true, false, "Invalid image video payload", null);
                }
            } else if (fullVerify && !derigText && video.length == 4500) {
                // The short probe filled its limit: read a larger bounded sample before classifying it.
                stopped();
                video = read(segment, headers, 256 << 10, 6000, 2, null);
            }
            if ("AES-128".equals(method)) {
                String key = encryption.get("URI");
                if (key == null) {
                    return unknown("The playlist does not provide its media key");
                }
                stopped();
                // The limit of 17 lets an oversized key be detected, since any body longer than 16
                // bytes reads as 17 and is rejected. Failures are tagged as stage 3.
                byte[] keyData = read(address(url, key), headers, 17, 5000, 3, null);
                if (keyData.length != 16) {
                    return unknown("The source returned an invalid media key");
                }
                // Without an IV attribute the segment's media sequence number is the IV.
                String explicitIv = encryption.get("IV"), sequenceId = Long.toUnsignedString(segmentSequence, 10);
                // The unsigned string keeps sequence numbers above Long.MAX_VALUE positive in the
                // BigInteger.
                BigInteger ivNumber = new BigInteger(sequenceId);
                byte[] iv;
                try {
                    if (explicitIv != null) {
                        // An explicit IV must be 0x followed by 1 to 32 hex digits; any other form
                        // leaves ivNumber null, and the check ends as unknown.
                        ivNumber = explicitIv.matches("0[xX][0-9a-fA-F]{1,32}") ? new BigInteger(explicitIv.substring(2), 16) : null;
                    }
                    if (ivNumber != null && ivNumber.signum() >= 0 && ivNumber.bitLength() <= 128) {
                        // toByteArray may add a leading sign byte or return fewer than 16 bytes,
                        // so the last 16 or fewer bytes are copied right-aligned into a zeroed
                        // array. For example, sequence 258 gives {01,02}, which becomes 14 zero
                        // bytes followed by 01 02.
                        byte[] bytes = ivNumber.toByteArray();
                        iv = new byte[16];
                        int take = Math.min(bytes.length, 16);
                        System.arraycopy(bytes, bytes.length - take, iv, 16 - take, take);
                    } else {
                        iv = null;
                    }
                } catch (NumberFormatException e) {
                    iv = null;
                }
                if (iv == null || video.length < 16) {
                    return unknown("The encrypted segment could not be checked");
                }
                // NoPadding is used and the length is cut to whole blocks because a bounded read
                // may stop mid-block. For example, 1000 bytes decrypt as 992.
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyData, "AES"), new IvParameterSpec(iv));
                video = cipher.doFinal(video, 0, video.length - video.length % 16);
            }
            Result result = payload(video);
            // When accepted data has no TS sync, it was classified as MP4, so an EXT-X-MAP
            // initialization segment must also hold ftyp and moov.
            if (result.checked && !result.broken && tsStart(video) < 0 && segmentInit != null) {
                HashMap<String, String> init = attrs(segmentInit);
                if (init.get("URI") == null || init.containsKey("BYTERANGE")) {
                    return unknown("The initialization segment requires a playback check");
                }
                if ("AES-128".equals(method)) {
                    return unknown("The encrypted initialization segment requires a playback check");
                }
                stopped();
                // Initialization-segment failures are tagged as stage 4.
                byte[] header = read(address(url, init.get("URI")), headers, 256 << 10, 5000, 4, null);
                if (!mp4(header, true)) {
                    return unknown("The initialization segment could not be verified");
                }
            }
            return result;
        } finally {
            // The gate is released only when this call acquired it, including on every early
            // return inside the try.
            if (gated) {
                gate.release();
            }
        }
    }

    /**
     * The same limit, timeout and progress callback are used for both the first attempt and the
     * header-stripped retry.
     */
    public static byte[] read(String url, HashMap<String, String> headers, int limit, int timeout, int stage, RedZone$$ExternalSyntheticLambda0 progress) throws IOException {
        // A 403/404/410 on a request carrying Referer or Origin is retried without them;
        // a failure is tagged with the stage the caller names.
        try {
            try {
                return Http.head(url, headers, limit, timeout, progress);
            } catch (HttpFailure e) {
                HashMap<String, String> bare = bare(headers, e);
                if (bare == null) {
                    throw e;
                }
                return Http.head(url, bare, limit, timeout, progress);
            }
        } catch (IOException e) {
            FetchEvidence.stage(e, url, stage);
            throw e;
        }
    }

    /**
     * Returns a modified copy, leaving the caller's map unchanged. It returns null for other
     * status codes, for null headers, or when neither header is present, and null tells callers to
     * rethrow.
     */
    public static HashMap<String, String> bare(HashMap<String, String> headers, HttpFailure e) {
        if ((e.code == 403 || e.code == 404 || e.code == 410) && headers != null && (headers.containsKey("Referer") || headers.containsKey("Origin"))) {
            HashMap<String, String> bare = new HashMap<>(headers);
            bare.remove("Referer");
            bare.remove("Origin");
            return bare;
        }
        return null;
    }

    /**
     * Returns the first offset within the first 4097 bytes where eight 0x47 sync bytes sit 188
     * bytes apart, or -1 if there is none. For example, five junk bytes before a valid stream give
     * 5. The loop bound requires data to extend past offset+1316.
     */
    public static int tsStart(byte[] data) {
        outer:
        for (int offset = 0; offset <= 4096 && offset + 188 * 7 < data.length; offset++) {
            if (data[offset] != 0x47) {
                continue;
            }
            int packet = offset, packets = 0;
            while (packet + 3 < data.length && packets < 8) {
                if (data[packet] != 0x47) {
                    // A miss at any of the eight positions moves the search on to the next offset.
                    continue outer;
                }
                packets++;
                packet += 188;
            }
            if (packets == 8) {
                return offset;
            }
        }
        return -1;
    }

    /**
     * Walks up to 256 top-level boxes, each read as a 32-bit size and a four-character type. An
     * initialization segment needs complete ftyp and moov boxes; media needs a complete moof or
     * moov plus an mdat that has at least one byte of content.
     */
    public static boolean mp4(byte[] data, boolean initialization) {
        int offset = 0, parsed = 0;
        boolean ftyp = false, moov = false, moof = false, mdat = false;
        while (offset + 8 <= data.length && parsed < 256) {
            long size = uint(data, offset);
            int header = 8;
            // Size 1 means a 64-bit size follows the type, accepted only when its high 32 bits are
            // zero; size 0 means the box runs to the end of the data.
            if (size == 1) {
                if (offset + 16 > data.length || uint(data, offset + 8) != 0) {
                    return false;
                }
                size = uint(data, offset + 12);
                header = 16;
            } else if (size == 0) {
                size = data.length - offset;
            }
            // A size smaller than its own header could not advance the walk, so it fails at once.
            if (size < header) {
                return false;
            }
            String type = new String(data, offset + 4, 4, StandardCharsets.US_ASCII);
            // Requiring letters, digits or spaces makes arbitrary bytes fail on the first box.
            if (!type.matches("[A-Za-z0-9 ]{4}")) {
                return false;
            }
            if (type.equals("ftyp")) {
                ftyp = size >= 16 && offset + size <= data.length;
            }
            if (type.equals("moov")) {
                moov = size >= 16 && offset + size <= data.length;
            }
            if (type.equals("moof")) {
                moof = size >= 16 && offset + size <= data.length;
            }
            if (type.equals("mdat")) {
                // mdat may be cut short by a bounded read; it only has to extend past its header
                // within the data.
                mdat = size > header && data.length - offset > header;
            }
            // This test comes before the bounds check, so a truncated final mdat still counts.
            if ((initialization ? ftyp && moov : (moof || moov) && mdat)) {
                return true;
            }
            if (size > data.length - offset) {
                return false;
            }
            // The cast cannot overflow because the previous check keeps size within the remaining
            // length.
            offset += (int) size;
            parsed++;
        }
        return false;
    }

    /**
     * Reads a big-endian unsigned 32-bit value. The first byte is widened to long so values of
     * 2^31 and above stay positive; for example, bytes 00 00 00 18 give 24.
     */
    public static long uint(byte[] data, int offset) {
        return ((long) (data[offset] & 255) << 24) | ((data[offset + 1] & 255) << 16) | ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255);
    }

    public static Result payload(byte[] data) {
        int packets = tsStart(data);
        if (packets >= 0) {
            boolean clear = true;
            int scrambled = 0, pesStarts = 0;
            // The first pass walks whole packets from the sync offset. Packets with the transport
            // error bit set count as scrambled, and so do unit-start packets on PIDs 32 and above
            // (except 8191) whose payload neither starts with a PES start code nor begins 00 00 or
            // 00 02.
            for (int offset = packets; offset + 188 <= data.length; offset += 188) {
                // Lost sync, a reserved adaptation control or an overlong adaptation field marks the stream damaged.
                if (data[offset] != 0x47) {
                    clear = false;
                    break;
                }
                if ((data[offset + 1] & 0x80) != 0) {
                    scrambled++;
                    continue;
                }
                int pid = ((data[offset + 1] & 31) << 8) | (data[offset + 2] & 255);
                // Adaptation control values are 0 (reserved), 1 (payload only), 2 (adaptation
                // field only) and 3 (both).
                int control = (data[offset + 3] >> 4) & 3;
                if (control == 0) {
                    clear = false;
                    break;
                }
                int payload = offset + 4;
                if (control == 3) {
                    payload += 1 + (data[payload] & 255);
                }
                if (payload > offset + 188) {
                    clear = false;
                    break;
                }
                if ((data[offset + 1] & 0x40) != 0 && pid >= 32 && pid != 8191 && control != 2) {
                    if (payload + 3 <= offset + 188) {
                        if (data[payload] == 0 && data[payload + 1] == 0 && data[payload + 2] == 1) {
                            pesStarts++;
                        } else if (data[payload] != 0 || data[payload + 1] != 0 && data[payload + 1] != 2) {
                            scrambled++;
                        }
                    }
                }
            }
            // The stream is damaged when there is any suspicious packet and ten times their count
            // reaches the PES starts. For example, 2 suspicious packets with 15 starts give 20 ≥
            // 15, so it is damaged; 1 with 15 starts stays clear.
            if (clear && (scrambled > 0 && scrambled * 10 >= pesStarts)) {
                clear = false;
            }
            if (!clear) {
                return new Result(true, true, false, "Damaged transport-stream payload", packets == 0 ? data : Arrays.copyOfRange(data, packets, data.length));
            }
            // The second pass accepts the first PES header whose stream id is 0xBD (private stream
            // 1) or in the MPEG audio and video range 0xC0–0xEF. The 9-byte check covers the fixed
            // part of the PES header.
            for (int offset = packets; offset + 188 <= data.length; offset += 188) {
                int control = (data[offset + 3] >> 4) & 3;
                if ((data[offset + 1] & 0x40) != 0 && control != 0 && control != 2) {
                    int payload = offset + 4 + (control == 3 ? 1 + (data[offset + 4] & 255) : 0);
                    if (payload + 9 <= offset + 188 && data[payload] == 0 && data[payload + 1] == 0 && data[payload + 2] == 1) {
                        int stream = data[payload + 3] & 255;
                        if (stream == 0xbd || stream >= 0xc0 && stream <= 0xef) {
                            return new Result(true, false, false, "", packets == 0 ? data : Arrays.copyOfRange(data, packets, data.length));
                        }
                    }
                }
            }
            return unknown("Transport packets contain no media sample to verify");
        }
        // Reaching this point means no TS sync was found, so only the fragmented-MP4 test remains.
        if (mp4(data, false)) {
            return new Result(true, false, false, "", data);
        }
        return unknown("The response did not contain recognizable video data");
    }

    /**
     * checked means the content was examined and broken means that examination found damage. video
     * holds the examined bytes, starting at the TS sync offset, for passing and damaged payload
     * results; it is null for unknown results and unwrap failures.
     */
    public static final class Result {
        public final boolean checked, broken, refused;
        public final String reason;
        public final byte[] video;

        public Result(boolean checked, boolean broken, boolean refused, String reason, byte[] video) {
            this.checked = checked;
            this.broken = broken;
            this.refused = refused;
            this.reason = reason;
            this.video = video;
        }
    }

    public static Result unknown(String reason) {
        return new Result(false, false, false, reason, null);
    }

    /**
     * A null or empty list gives an empty map, and a repeated key keeps its last value.
     */
    public static HashMap<String, String> attrs(String raw) {
        HashMap<String, String> attrs = new HashMap<>();
        java.util.regex.Matcher match = ATTR.matcher(raw == null ? "" : raw);
        while (match.find()) {
            attrs.put(match.group(1), match.group(2) != null ? match.group(2) : match.group(3));
        }
        return attrs;
    }

    /**
     * Resolves value against base and accepts only http or https addresses with a host and no user
     * info. Any rejection, including a malformed URI, becomes an IOException that propagates out
     * of check.
     */
    public static String address(String base, String value) throws IOException {
        try {
            URI uri = URI.create(Http.resolve(base, value));
            if ((!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme()))
                    || uri.getHost() == null || uri.getUserInfo() != null) {
                throw new IOException("Invalid playlist address");
            }
            return uri.toString();
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid playlist address");
        }
    }
}
