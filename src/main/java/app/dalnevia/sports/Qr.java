/*
 * Gathers static helpers that share no logic. One group checks an APK archive's package, version
 * and signer, either against a SHA-256 pin or against the installed package. Others write QR
 * format information and multiply in GF(256), find and shift the PCR and PTS/DTS fields of an MPEG
 * transport stream, and rate the device into a cached performance tier. The rest hash, derive and
 * stretch keys, seal gzipped JSON with AES-GCM, and build channel feed lists. inspect() drives
 * snapshot(), fingerprints(), current() and history(), and it reports each step through the
 * caller's evidence map; apply() rewrites only the byte positions that a prior scan() recorded.
 * The only mutable state is the keyLag ring buffer and the cached tier in worked.
 */
package app.dalnevia.sports;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Qr {
    /**
     * Read together with CHECK and BLOCKS by index; all three have ten entries, so an index that
     * is valid for one is valid for the other two.
     */
    public static final int[] DATA = {
        19, 34, 55, 80, 108, 136, 156, 194, 232, 274
    };

    public static final int[] CHECK = {
        7, 10, 15, 20, 26, 18, 20, 24, 30, 18
    };

    public static final int[] BLOCKS = {
        1, 1, 1, 1, 1, 2, 2, 2, 2, 4
    };

    /**
     * Each row is {id, display name}: fetch() puts the id into the stream URL and referer, and
     * puts the name into the feed title and label.
     */
    public static final String[][] CHANNELS = {
        {"39", "FS1"},
        {"45", "ESPN2"},
        {"397", "Big Ten Network"},
        {"385", "SEC Network"},
        {"341", "truTV"}
    };

    /**
     * Ring buffer filled by keyLag(). lagN counts every write ever made, and the slot written is
     * lagN % 32, so only the last 32 values survive.
     */
    public static final int[] lags = new int[32];
    public static int lagN;
    /**
     * Cached tier from get(), where -1 means not yet computed. It is volatile so a value stored by
     * one thread is seen by others; two threads racing can both compute and store a value.
     */
    public static volatile int worked = -1;

    /**
     * Returns null when the archive passes, or else a short reason code. Before each step it
     * overwrites "Stage" in evidence, so the caller can see how far the check got. When pin is
     * given, the archive signer is compared to that SHA-256 hex and the installed package is never
     * looked up; otherwise the archive signers are compared with the installed package's signers.
     */
    public static String inspect(
        SyncStore st,
        File apk,
        String pack,
        int version,
        String pin,
        LinkedHashMap<String, Object> evidence
    ) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        // GET_SIGNING_CERTIFICATES exists only from API 28; earlier releases fill only the legacy
        // signatures array.
        int flags = PackageManager.GET_SIGNATURES
            | (Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : 0);
        evidence.put("Flags", flags);
        evidence.put("Stage", "archiveLookup");
        // getPackageArchiveInfo yields null for an unparseable file. snapshot() runs before the
        // null check so the evidence still records ArchivePresent=false.
        PackageInfo apkInfo = st.pm().getPackageArchiveInfo(apk.getPath(), flags);
        snapshot(evidence, "Archive", apkInfo);
        evidence.put("Stage", "archiveIdentity");
        if (apkInfo == null) return "archiveUnreadable";
        evidence.put("ArchivePackageMatches", pack.equals(apkInfo.packageName));
        if (!pack.equals(apkInfo.packageName)) return "wrongPackage";
        // On API 28+ the full long version code is compared, so an archive whose upper version
        // bits are set cannot equal the int version.
        if ((Build.VERSION.SDK_INT >= 28
            ? apkInfo.getLongVersionCode()
            : apkInfo.versionCode) != version) return "wrongVersion";
        evidence.put("Stage", "archiveSigners");
        Signature[] apkSigs = current(apkInfo);
        if (apkSigs == null || apkSigs.length == 0) return "archiveSignerMissing";
        if (pin != null) {
            evidence.put("Stage", "pinnedSignerCompare");
            evidence.put("PinnedSha256", pin);
            // A single pin cannot describe a set of several signers, so a multi-signer archive is
            // rejected outright.
            if (apkSigs.length != 1) return "certificateMismatch";
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The comparison is an exact string match, so the pin must be in the same form that
            // Text.hex produces.
            if (pin.equals(Text.hex(digest.digest(apkSigs[0].toByteArray())))) return null;
            // Also accepts an archive whose rotation lineage contains the pinned certificate;
            // history() gives null unless there is exactly one signer with past certificates.
            Signature[] history = history(apkInfo);
            if (history != null) {
                for (Signature old : history) {
                    digest = MessageDigest.getInstance("SHA-256");
                    if (pin.equals(Text.hex(digest.digest(old.toByteArray())))) return null;
                }
            }
            return "certificateMismatch";
        }
        evidence.put("Stage", "installedLookup");
        // getPackageInfo throws NameNotFoundException when the package is not installed; that
        // propagates to the caller instead of becoming a reason code.
        PackageInfo installed = st.pm().getPackageInfo(pack, flags);
        snapshot(evidence, "Installed", installed);
        evidence.put("Stage", "installedSigners");
        Signature[] installedSigs = installed == null ? null : current(installed);
        if (installedSigs == null || installedSigs.length == 0)
            return "installedSignerMissing";
        evidence.put("Stage", "signerCompare");
        // Order-insensitive set check: the counts must agree and every archive signer must equal
        // some installed signer byte for byte.
        boolean same = apkSigs.length == installedSigs.length;
        if (same) {
            for (Signature apkSig : apkSigs) {
                boolean found = false;
                for (Signature localSig : installedSigs) {
                    if (Arrays.equals(apkSig.toByteArray(), localSig.toByteArray())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    same = false;
                    break;
                }
            }
        }
        // Key rotation case, for a single signer on each side: the archive is accepted when the
        // installed certificate appears in the archive's signing history, meaning it was signed by
        // a successor of the installed key.
        if (!same && apkSigs.length == 1 && installedSigs.length == 1) {
            Signature[] lineage = history(apkInfo);
            if (lineage != null) {
                for (Signature old : lineage) {
                    if (Arrays.equals(old.toByteArray(), installedSigs[0].toByteArray())) {
                        same = true;
                        break;
                    }
                }
            }
        }
        return same ? null : "certificateMismatch";
    }

    public static void snapshot(
        LinkedHashMap<String, Object> evidence,
        String prefix,
        PackageInfo info
    ) {
        evidence.put(prefix + "Present", info != null);
        if (info == null) return;
        try {
            evidence.put(
                prefix + "Build",
                Build.VERSION.SDK_INT >= 28
                    ? info.getLongVersionCode()
                    : (long) info.versionCode
            );
            evidence.put(
                prefix + "ModernPresent",
                Build.VERSION.SDK_INT >= 28 && info.signingInfo != null
            );
            // Legacy is the raw signatures field and Current goes through current(); below API 28,
            // or without signingInfo, both describe the same array.
            fingerprints(evidence, prefix + "Legacy", info.signatures);
            fingerprints(evidence, prefix + "Current", current(info));
            if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null) {
                evidence.put(
                    prefix + "Multiple",
                    info.signingInfo.hasMultipleSigners()
                );
                // history() returns null for multiple signers or when there are no past
                // certificates, which shows up as HistoryCount 0 and an empty list.
                fingerprints(evidence, prefix + "History", history(info));
            }
        } catch (Exception e) {
            evidence.put(prefix + "SnapshotIncomplete", true);
        }
    }

    /**
     * Count holds the full array length, but at most the first 8 entries are hashed, and null
     * entries become "missing". For example, 10 signatures give Count 10 and 8 hashes; a null
     * array gives Count 0 and an empty list.
     */
    public static void fingerprints(
        LinkedHashMap<String, Object> evidence,
        String prefix,
        Signature[] signatures
    ) throws NoSuchAlgorithmException {
        evidence.put(prefix + "Count", signatures == null ? 0 : signatures.length);
        ArrayList<String> hashes = new ArrayList<>();
        if (signatures != null) {
            for (int i = 0; i < Math.min(signatures.length, 8); i++) {
                Signature sig = signatures[i];
                hashes.add(
                    sig == null
                        ? "missing"
                        : Text.hex(MessageDigest.getInstance("SHA-256")
                                .digest(sig.toByteArray()))
                );
            }
        }
        evidence.put(prefix + "Sha256", hashes);
    }

    /**
     * Prefers the API 28+ signingInfo content signers and falls back to the legacy array; the
     * result can be null when the flags did not request signatures.
     */
    public static Signature[] current(PackageInfo info) {
        if (Build.VERSION.SDK_INT < 28 || info.signingInfo == null) {
            return info.signatures;
        }
        return info.signingInfo.getApkContentsSigners();
    }

    /**
     * Returns null below API 28, without signingInfo, for multi-signer packages and when no
     * rotation happened, so callers only walk a lineage for a single rotated signer.
     */
    public static Signature[] history(PackageInfo info) {
        if (
            Build.VERSION.SDK_INT < 28 ||
            info.signingInfo == null ||
            info.signingInfo.hasMultipleSigners() ||
            !info.signingInfo.hasPastSigningCertificates()
        ) return null;
        return info.signingInfo.getSigningCertificateHistory();
    }

    /**
     * Turns 32 hex characters into 16 bytes, then into unpadded, unwrapped URL-safe Base64, which
     * is always 22 characters. Any other length or a non-hex character throws, despite the message
     * mentioning only length.
     */
    public static String encoded(String id) throws IOException {
        if (!id.matches("[A-Fa-f0-9]{32}")) {
            throw new IOException("Invalid public player key length");
        }

        byte[] value = new byte[16];
        for (int i = 0; i < value.length; i++) {
            int offset = i * 2;
            value[i] = (byte) Integer.parseInt(
                id.substring(offset, offset + 2),
                16
            );
        }

        return android.util.Base64.encodeToString(
            value,
            android.util.Base64.NO_PADDING
                | android.util.Base64.NO_WRAP
                | android.util.Base64.URL_SAFE
        );
    }

    /**
     * With mask 0 this reads m[x][y]; with any other mask it reads the transposed cell m[y][x].
     */
    public static boolean at(boolean[][] m, int mask, int x, int y) {
        if (mask == 0) return m[x][y];
        return m[y][x];
    }

    // Writes the 15 QR format bits (BCH-protected and masked) into both format areas.
    public static void format(boolean[][] m, int mask) {
        // The 5 data bits are the error-correction bits 01 (level L) followed by the 3-bit mask,
        // so mask must be 0..7 or it would spill into the level bits.
        int bits = 8 | mask;
        int rem = bits;
        // Long division by the generator 0x537: each of 10 shifts XORs in 0x537 when bit 9 was
        // set, which clears bit 10 again, so rem ends as the 10-bit BCH remainder.
        for (int i = 0; i < 10; i++) {
            rem = (rem << 1) ^ ((rem >>> 9) * 0x537);
        }
        // XOR with 0x5412 is the fixed QR format mask, which keeps the 15-bit word from ever being
        // all zeros.
        bits = ((bits << 10) | rem) ^ 0x5412;
        // Bit i is taken counting from the least significant bit, and each bit is written to both
        // copies returned by formatPlaces.
        for (int i = 0; i < 15; i++) {
            int[][] spots = formatPlaces(m.length, i);
            for (int[] spot : spots) {
                // Spots are {x, y}, while the matrix is indexed [row][column], hence
                // [spot[1]][spot[0]].
                m[spot[1]][spot[0]] = (bits >>> i & 1) != 0;
            }
        }
    }

    /**
     * Returns two {x, y} positions for format bit i. The first copy runs around the top-left
     * finder: bits 0..5 go down column 8; bits 6 and 8 skip the timing row and column to (8,7) and
     * (7,8); bit 7 sits at (8,8); bits 9..14 run left along row 8 to x=0. The second copy uses row
     * 8 from the right edge for bits 0..7 and column 8 near the bottom for bits 8..14. For size
     * 21, bit 8 lands at (8,14) and bit 14 at (8,20).
     */
    public static int[][] formatPlaces(int size, int i) {
        int[] left;
        if (i <= 5) {
            left = new int[] {8, i};
        } else if (i == 6) {
            left = new int[] {8, 7};
        } else if (i == 7) {
            left = new int[] {8, 8};
        } else if (i == 8) {
            left = new int[] {7, 8};
        } else {
            left = new int[] {14 - i, 8};
        }
        int[] right = i < 8
            ? new int[] {size - 1 - i, 8}
            : new int[] {8, size - 15 + i};
        return new int[][] {left, right};
    }

    // Multiplication in GF(256) with the QR polynomial 0x11d.
    public static int times(int a, int b) {
        // Shift-and-add from the top bit of b down: each round doubles product, reducing by 0x11d
        // when bit 8 would be set, then adds a if the current bit of b is set. Inputs must be
        // 0..255. Example: times(2, 128) gives 2 after the first round; seven doublings reach 128,
        // and the last one becomes 256 ^ 0x11d = 0x1d.
        int product = 0;
        for (int i = 7; i >= 0; i--) {
            product = (product << 1) ^ ((product >>> 7) * 0x11d);
            product ^= ((b >>> i) & 1) * a;
        }
        return product;
    }

    public static void set(
        boolean[][] m,
        boolean[][] reserved,
        int x,
        int y,
        boolean value
    ) {
        // Coordinates off the matrix are silently ignored, so callers can draw shapes that
        // overhang the edge. When reserved is non-null, the cell is also marked as taken.
        if (x < 0 || y < 0 || x >= m.length || y >= m.length) return;
        m[y][x] = value;
        if (reserved != null) reserved[y][x] = true;
    }

    /**
     * Reassembles a 33-bit PTS/DTS from its 5-byte field, skipping the marker bits: 3 bits from
     * byte 0 (bits 3..1), 8 from byte 1, 7 from byte 2 (bits 7..1), 8 from byte 3 and 7 from byte
     * 4 (bits 7..1).
     */
    public static long pts(byte[] b, int i) {
        return ((long) (b[i] >> 1 & 7) << 30) |
            ((long) (b[i + 1] & 0xff) << 22) |
            ((long) (b[i + 2] >> 1 & 0x7f) << 15) |
            ((b[i + 3] & 0xff) << 7) |
            (b[i + 4] >> 1 & 0x7f);
    }

    /**
     * Signed difference a - b on the 33-bit clock circle, in the range [-2^32, 2^32). Example: a=5
     * and b=2^33-5 give 10, not a huge negative number, because the wrap is undone.
     */
    public static long delta(long a, long b) {
        long value = (a - b + 0x100000000L) & 0x1ffffffffL;
        return value - 0x100000000L;
    }

    /**
     * Checks the 4-bit prefix (2 for PTS only, 3 for PTS followed by DTS, 1 for the DTS) and the
     * three marker bits, which are the low bits of bytes 0, 2 and 4 of the field.
     */
    public static boolean marker(byte[] b, int i, int nibble) {
        return ((b[i] >> 4) & 0xf) == nibble &&
            (b[i] & 1) == 1 &&
            (b[i + 2] & 1) == 1 &&
            (b[i + 4] & 1) == 1;
    }

    // Subtracts a 33-bit offset from every PCR and PTS/DTS recorded by scan().
    @SuppressWarnings("unchecked")
    public static void apply(byte[] data, TsTimestampRepair.Scan scan, long offset) {
        // Offsets that are multiples of 2^33 change nothing modulo the clock, so the data is left
        // untouched.
        if ((offset & 0x1ffffffffL) == 0L) return;
        for (TsTimestampRepair.Stamp stamp : (ArrayList<TsTimestampRepair.Stamp>) scan.stamps) {
            int at = stamp.at;
            boolean clock = stamp.clock;
            // For a PCR the 33-bit base spans the first four bytes plus the top bit of the fifth;
            // the 6 reserved bits and 9-bit extension after it are not read. A PTS/DTS is decoded
            // with pts().
            long value = (clock
                    ? (long) (data[at] & 0xff) << 25 | (long) (data[at + 1] & 0xff) << 17
                    | (long) (data[at + 2] & 0xff) << 9 | (data[at + 3] & 0xff) << 1 | data[at + 4] >> 7 & 1
                    : pts(data, at))
                    - offset;
            // Wraps back into 33 bits, so a timestamp smaller than the offset rolls over. For
            // example, 100 minus 200 becomes 2^33 - 100.
            long wrapped = value & 0x1ffffffffL;
            if (clock) {
                data[at] = (byte) (wrapped >> 25);
                data[at + 1] = (byte) (wrapped >> 17);
                data[at + 2] = (byte) (wrapped >> 9);
                data[at + 3] = (byte) (wrapped >> 1);
                // Only bit 7 of the fifth byte belongs to the PCR base; masking with 0x7f keeps
                // the reserved bits and the top of the extension.
                data[at + 4] = (byte) (data[at + 4] & 0x7f | (1L & value) << 7);
                continue;
            }
            // The masks 0xf1 and 1 keep the prefix nibble and the marker bits, so marker() still
            // holds on the rewritten field.
            data[at] = (byte) (data[at] & 0xf1 | (wrapped >> 30 & 7L) << 1);
            data[at + 1] = (byte) (wrapped >> 22);
            data[at + 2] = (byte) (data[at + 2] & 1 | (wrapped >> 15 & 0x7fL) << 1);
            data[at + 3] = (byte) (wrapped >> 7);
            data[at + 4] = (byte) (data[at + 4] & 1 | (value & 0x7fL) << 1);
        }
    }

    // Walks a whole transport stream and records where its clocks and timestamps sit. Returns null
    // unless it holds one program with an H.264 video and an AAC audio stream starting within two seconds.
    @SuppressWarnings("unchecked")
    public static TsTimestampRepair.Scan scan(byte[] data) {
        // Only whole 188-byte packets are accepted, and no resynchronisation is attempted; every
        // break out of the loop below ends the scan with null.
        if (data.length % 188 != 0) return null;
        TsTimestampRepair.Scan scan = new TsTimestampRepair.Scan();
        int offset = 0;
        packets:
        while (true) {
            if (offset >= data.length) {
                // Acceptance is checked once, after the last packet. A PMT must have been seen
                // with exactly two streams, type 27 (H.264) on the video PID and type 15 (AAC in
                // ADTS) on the audio PID, at least two timestamped PES headers for each, and first
                // PTS values within 180000 ticks of the 90 kHz clock.
                if (scan.mapping != null && Integer.valueOf(27).equals(scan.streamTypes.get(scan.videoPid))
                        && Integer.valueOf(15).equals(scan.streamTypes.get(scan.audioPid))
                        && scan.streamTypes.size() == 2 && scan.videoCount >= 2 && scan.audioCount >= 2
                        && Math.abs(delta(scan.videoStart, scan.audioStart)) <= 180000L) {
                    return scan;
                }
                break;
            }
            // Every packet must start with the 0x47 sync byte.
            if ((data[offset] & 0xff) != 0x47) break;
            int flagsAt = offset + 1;
            byte flags = data[flagsAt];
            // A set transport_error_indicator rejects the whole stream.
            if ((flags & 0x80) != 0) break;
            byte control = data[offset + 3];
            // Scrambled packets (nonzero transport_scrambling_control) are rejected.
            if ((control & 0xc0) != 0) break;
            // adaptation_field_control: 1 means payload only, 2 adaptation field only, 3 both; the
            // reserved value 0 is rejected just below.
            int adaptation = control >> 4 & 3;
            int payload = offset + 4;
            int end = offset + 188;
            // 13-bit PID: the low 5 bits of byte 1 and all of byte 2.
            int pid = data[offset + 2] & 0xff | (flags & 0x1f) << 8;
            if (adaptation == 0) break;
            ArrayList<TsTimestampRepair.Stamp> stamps = scan.stamps;
            if (adaptation == 2 || adaptation == 3) {
                // The adaptation field length is byte 4 and does not count itself; the field
                // proper starts at byte 5.
                int length = data[payload] & 0xff;
                int fieldAt = offset + 5;
                int fieldEnd = fieldAt + length;
                if (fieldEnd > end) break;
                if (length > 0) {
                    byte fieldFlags = data[fieldAt];
                    int fieldBits = fieldFlags & 0xff;
                    // A set discontinuity_indicator rejects the stream, since offsets could not be
                    // applied uniformly across a clock jump.
                    if ((fieldFlags & 0x80) != 0) break;
                    int clockAt = offset + 6;
                    // PCR flag, then OPCR flag
                    int[] clockFlags = {16, 8};
                    for (int k = 0; k < 2; k++) {
                        if ((clockFlags[k] & fieldBits) != 0) {
                            int next = clockAt + 6;
                            if (next > fieldEnd) break packets;
                            byte reserved = data[clockAt + 4];
                            // The 6 reserved bits between the PCR base and extension must all be
                            // ones (0x7e).
                            if ((reserved & 0x7e) != 126) break packets;
                            // The 9-bit extension counts 27 MHz ticks inside one 90 kHz tick, so
                            // it must stay below 300.
                            if (((reserved & 1) << 8 | data[clockAt + 5] & 0xff) >= 300) break packets;
                            // The stamp points at the start of the 6-byte clock field, which is
                            // where apply() reads the base.
                            stamps.add(new TsTimestampRepair.Stamp(clockAt, true));
                            clockAt = next;
                        }
                    }
                }
                // Adds the length byte itself, so payload lands just past the whole adaptation
                // field.
                length++;
                payload += length;
            }
            // Only packets carrying payload_unit_start_indicator (0x40) are parsed; continuation
            // packets are skipped unchecked.
            if (adaptation != 2 && payload < end && (data[flagsAt] & 0x40) != 0) {
                int headerEnd = payload + 3;
                if (headerEnd > end) break;
                // Every PID other than the PAT and the announced PMT is treated as possible PES
                // data.
                if (pid != 0 && pid != scan.pmtPid) {
                    // A PES packet starts with the 00 00 01 start-code prefix; a start without it
                    // is ignored rather than rejected.
                    if (data[payload] == 0 && data[payload + 1] == 0 && data[payload + 2] == 1) {
                        int stampAt = payload + 9;
                        if (stampAt > end) break;
                        int streamId = data[headerEnd] & 0xff;
                        // These stream ids (program stream map, padding, private stream 2, ECM,
                        // EMM, DSM-CC, type E and directory) carry no optional PES header and are
                        // skipped.
                        if (streamId != 190 && streamId != 191 && streamId != 188 && streamId != 255
                                && streamId != 240 && streamId != 241 && streamId != 242 && streamId != 248) {
                            // The optional header must begin with '10' and have PES scrambling
                            // bits 00.
                            if ((0xf0 & data[payload + 6]) != 128) break;
                            byte ptsFlags = data[payload + 7];
                            // Packets with the PES_CRC_flag set are rejected.
                            if ((ptsFlags & 2) != 0) break;
                            int kind = ptsFlags >> 6 & 3;
                            int headerLength = data[payload + 8] & 0xff;
                            // PTS_DTS_flags value 1 is forbidden by the format.
                            if (kind == 1) break;
                            if (kind != 0) {
                                int needed;
                                // PTS alone takes 5 bytes and PTS plus DTS takes 10;
                                // PES_header_data_length must cover them and they must lie inside
                                // this packet.
                                if (kind == 3) {
                                    needed = 10;
                                } else {
                                    needed = 5;
                                }
                                if (headerLength < needed || needed + stampAt > end || !marker(data, stampAt, kind)
                                        || kind == 3 && !marker(data, payload + 14, 1)) {
                                    break;
                                }
                                // Only the PTS, never the DTS, feeds the start times that are
                                // compared at the end.
                                long pts = pts(data, stampAt);
                                stamps.add(new TsTimestampRepair.Stamp(stampAt, false));
                                if (kind == 3) {
                                    stamps.add(new TsTimestampRepair.Stamp(payload + 14, false));
                                }
                                // Ids 224..239 are video and 192..223 are audio; any other id
                                // carrying timestamps rejects the stream, and each kind must stay
                                // on one PID.
                                if (streamId >= 224 && streamId <= 239) {
                                    int videoPid = scan.videoPid;
                                    if (videoPid != -1 && videoPid != pid) break;
                                    if (scan.videoCount++ == 0) {
                                        scan.videoStart = pts;
                                    }
                                    scan.videoPid = pid;
                                } else {
                                    if (streamId < 192 || streamId > 223) break;
                                    int audioPid = scan.audioPid;
                                    if (audioPid != -1 && audioPid != pid) break;
                                    if (scan.audioCount++ == 0) {
                                        scan.audioStart = pts;
                                    }
                                    scan.audioPid = pid;
                                }
                            }
                        }
                    }
                } else {
                    // PAT on pid 0, PMT on the announced pid
                    int section = payload + 1 + (data[payload] & 0xff);
                    int idAt = section + 3;
                    // table_id plus the two length bytes must fit inside the packet.
                    if (idAt > end) break;
                    byte lengthHigh = data[section + 1];
                    // Total section size is the 12-bit section_length plus the 3 header bytes, CRC
                    // included. For example, a PAT with one program has length 13, so the section
                    // is 16 bytes.
                    int sectionLength = ((lengthHigh & 0xf) << 8) + 3 + (data[section + 2] & 0xff);
                    int sectionEnd = section + sectionLength;
                    // Requires the syntax indicator, current_next_indicator set, and section and
                    // last section numbers of 0, so only single-section tables pass; 12 bytes is
                    // the 8-byte header plus the 4-byte CRC.
                    if (sectionLength < 12 || sectionEnd > end || (lengthHigh & 0x80) == 0
                            || (data[section + 5] & 1) == 0 || data[section + 6] != 0 || data[section + 7] != 0) {
                        break;
                    }
                    // CRC-32/MPEG-2 over the whole section must come out zero
                    int crc = -1;
                    for (int k = section; k < sectionEnd; k++) {
                        crc ^= (data[k] & 0xff) << 24;
                        for (int bit = 0; bit < 8; bit++) {
                            // Running the CRC over the data and its own trailing CRC leaves zero
                            // when the section is intact.
                            crc = (crc < 0 ? 79764919 : 0) ^ crc << 1;
                        }
                    }
                    if (crc != 0) break;
                    if (pid != 0) {
                        // table_id 2 is a PMT, and its program number must equal the one the PAT
                        // announced; 16 bytes are needed to reach program_info_length.
                        if (data[section] != 2 || sectionLength < 16
                                || ((data[idAt] & 0xff) << 8 | data[section + 4] & 0xff) != scan.program) {
                            break;
                        }
                        // Stream entries start after the 12 fixed bytes and the
                        // program_info_length bytes of descriptors.
                        int entry = section + 12 + ((data[section + 10] & 0xf) << 8 | data[section + 11] & 0xff);
                        sectionEnd -= 4;
                        if (entry > sectionEnd) break;
                        section += 8;
                        // The compared body starts at byte 8, so the version and header bytes may
                        // change between repeats, but the PCR PID, descriptors and stream list
                        // must stay identical.
                        byte[] body = Arrays.copyOfRange(data, section, sectionEnd);
                        byte[] mapping = scan.mapping;
                        if (mapping != null && !Arrays.equals(mapping, body)) break;
                        HashMap<Integer, Integer> types = new HashMap<>();
                        int size;
                        // Each entry is 5 bytes plus its ES_info_length descriptors; a duplicate
                        // PID or an overrun rejects the whole scan.
                        for (; entry < sectionEnd; entry += size) {
                            int infoAt = entry + 5;
                            if (infoAt > sectionEnd) break packets;
                            int type = data[entry] & 0xff;
                            int streamPid = (data[entry + 1] & 0x1f) << 8 | data[entry + 2] & 0xff;
                            size = (data[entry + 3] & 0xf) << 8 | data[entry + 4] & 0xff;
                            if (types.put(streamPid, type) != null || infoAt + size > sectionEnd) break packets;
                            size += 5;
                        }
                        // The entries must end exactly where the CRC begins.
                        if (entry != sectionEnd) break;
                        scan.mapping = body;
                        scan.streamTypes = types;
                    } else {
                        if (data[section] != 0) break;
                        // Removing the 8 header bytes and 4 CRC bytes must leave whole 4-byte
                        // program entries.
                        sectionLength -= 12;
                        if (sectionLength % 4 != 0) break;
                        int transportId = (data[idAt] & 0xff) << 8 | data[section + 4] & 0xff;
                        section += 8;
                        int pmtPid = -1;
                        int program = -1;
                        for (; section < sectionEnd - 4; section += 4) {
                            int number = (data[section] & 0xff) << 8 | data[section + 1] & 0xff;
                            // Program number 0 names the network PID and is ignored; a second
                            // nonzero program rejects the stream.
                            if (number != 0) {
                                if (pmtPid != -1) break packets;
                                pmtPid = (data[section + 2] & 0x1f) << 8 | data[section + 3] & 0xff;
                                program = number;
                            }
                        }
                        if (pmtPid < 0) break;
                        int knownPmt = scan.pmtPid;
                        // A repeated PAT must announce the same PMT PID, program number and
                        // transport_stream_id as the first.
                        if (knownPmt != -1 && (knownPmt != pmtPid || scan.program != program
                                || scan.transportId != transportId)) {
                            break;
                        }
                        scan.pmtPid = pmtPid;
                        scan.program = program;
                        scan.transportId = transportId;
                    }
                }
            }
            offset = end;
        }
        return null;
    }

    /**
     * Values are clamped to 60000 before the int cast, so a 250000 input is stored as 60000.
     * Synchronisation keeps lagN and the slot write consistent across threads.
     */
    public static synchronized void keyLag(long nanos) {
        lags[lagN++ % lags.length] = (int) Math.min(nanos, 60000);
    }

    /**
     * Consumes values as key/value pairs; an odd trailing value is dropped, and a non-String key
     * throws ClassCastException.
     */
    public static JSONObject of(Object... values) {
        JSONObject root = new JSONObject();
        for (int i = 0; i + 1 < values.length; i += 2) {
            put(root, (String) values[i], values[i + 1]);
        }
        return root;
    }

    /**
     * A null value is stored as JSONObject.NULL so the key stays present; if put throws (for
     * example, a NaN number), the key is simply left out.
     */
    public static void put(JSONObject root, String key, Object value) {
        try {
            root.put(key, value == null ? JSONObject.NULL : value);
        } catch (Exception ignored) {}
    }

    // Device performance tier: 0 for the weakest devices, 2 for capable ones.
    public static int get() {
        // A non-negative value from Control.tune takes priority on every call and is never cached
        // in worked.
        long fixed = Control.tune("tier", -1L, -1L, 2L);
        if (fixed >= 0L) return (int) fixed;
        int cached = worked;
        if (cached >= 0) return cached;
        Context ctx = App.context;
        // Without a context this falls back to the middle tier and does not cache it, so a later
        // call can still measure.
        if (ctx == null) return 1;
        ActivityManager am = (ActivityManager) ctx.getSystemService(
            Context.ACTIVITY_SERVICE
        );
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // Memory uses decimal gigabytes. A 2.5 GB, 8-core, 64-bit device on API 30 that is not
        // low-RAM scores weak=1 from memory, which gives tier 1.
        double gb = info.totalMem / 1e9;
        int cores = Runtime.getRuntime().availableProcessors();
        int weak = gb < 2 ? 2 : gb < 3 ? 1 : 0;
        if (cores <= 2) weak += 2;
        if (Build.VERSION.SDK_INT <= 28) weak++;
        if (!android.os.Process.is64Bit()) weak++;
        if (am.isLowRamDevice()) weak += 2;
        int calibrated = ctx
            .getSharedPreferences(
                "elixrsports_tier",
                Context.MODE_PRIVATE
            )
            .getInt("measured", 0);
        // A stored calibration penalty from the preferences, defaulting to 0, is added to the
        // hardware score.
        weak += calibrated;
        // A score of 3 or more gives tier 0, 1..2 gives tier 1 and 0 gives tier 2.
        int ring = weak >= 3 ? 0 : weak >= 1 ? 1 : 2;
        worked = ring;
        return ring;
    }

    /**
     * Tier 0 returns the first argument, tier 1 the second and tier 2 the third.
     */
    public static int of(int best, int family, int withheld) {
        int ring = get();
        return ring == 0 ? best : ring == 1 ? family : withheld;
    }

    public static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                // A zero byte follows each part, so ("ab") and ("a","b") hash differently ("ab\0"
                // versus "a\0b\0"); the result never equals a plain SHA-256 of the concatenation.
                digest.update(part);
                digest.update((byte) 0);
            }
            return digest.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives 64 hex characters of the SHA-256 of the UTF-8 bytes.
     */
    public static String textHash(String text) {
        try {
            return hex(
                MessageDigest.getInstance("SHA-256").digest(
                    text.getBytes(StandardCharsets.UTF_8)
                )
            );
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Character.forDigit yields lowercase digits, two per byte.
     */
    public static String hex(byte[] values) {
        StringBuilder text = new StringBuilder(values.length * 2);
        for (byte value : values) {
            text
                .append(Character.forDigit((value >> 4) & 0xf, 16))
                .append(Character.forDigit(value & 0xf, 16));
        }
        return text.toString();
    }

    /**
     * length counts random bytes, so the returned string is twice as long.
     */
    public static String randomHex(int length) {
        byte[] values = new byte[length];
        SyncCrypto.Holder.RANDOM.nextBytes(values);
        return hex(values);
    }

    /**
     * HMAC-SHA256 of the UTF-8 message, giving 32 bytes; an empty key makes SecretKeySpec throw
     * IllegalArgumentException, which is not caught here.
     */
    public static byte[] derive(String message, byte[] keyBytes) {
        try {
            Mac engine = Mac.getInstance("HmacSHA256");
            engine.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
            return engine.doFinal(message.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // PBKDF2-HMAC-SHA256 style stretching: one 32-byte block, 150000 rounds.
    public static byte[] stretch(String code, String identity) {
        // The code is the HMAC key and the prefixed identity is the salt, followed by the
        // big-endian block index 1, as in PBKDF2 with a single 32-byte block.
        try {
            Mac engine = Mac.getInstance("HmacSHA256");
            engine.init(
                new SecretKeySpec(
                    code.getBytes(StandardCharsets.UTF_8),
                    "HmacSHA256"
                )
            );
            engine.update(
                ("dalnevia-household-code|" + identity).getBytes(
                    StandardCharsets.UTF_8
                )
            );
            engine.update(new byte[] {0, 0, 0, 1});
            byte[] current = new byte[32];
            byte[] result = new byte[32];
            // doFinal also resets the Mac under the same key, so each round's update starts a
            // fresh HMAC.
            engine.doFinal(current, 0);
            System.arraycopy(current, 0, result, 0, current.length);
            // U1 is already in result, so rounds 2..150000 each hash the previous U and XOR it in;
            // the cost grows linearly with the round count.
            for (int i = 1; i < 150_000; i++) {
                engine.update(current);
                engine.doFinal(current, 0);
                for (int j = 0; j < result.length; j++) result[j] ^= current[j];
            }
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] seal(byte[] key, byte[] payload, String aad)
        throws
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException,
            ShortBufferException {
        // A fresh random 12-byte nonce per call, which open() reads back from the front of the
        // output.
        byte[] nonce = new byte[12];
        SyncCrypto.Holder.RANDOM.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
            Cipher.ENCRYPT_MODE,
            new SecretKeySpec(key, "AES"),
            new GCMParameterSpec(128, nonce)
        );
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        // Output layout is nonce (12) then ciphertext with its 16-byte GCM tag, so the length is
        // payload length + 28.
        byte[] packed = new byte[
            nonce.length + cipher.getOutputSize(payload.length)
        ];
        System.arraycopy(nonce, 0, packed, 0, nonce.length);
        cipher.doFinal(payload, 0, payload.length, packed, nonce.length);
        return packed;
    }

    public static byte[] open(byte[] key, byte[] packed, String aad)
        throws GeneralSecurityException {
        // 28 bytes is the nonce plus the tag, so an empty plaintext still passes this check.
        if (packed.length < 28) throw new GeneralSecurityException("too short");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
            Cipher.DECRYPT_MODE,
            new SecretKeySpec(key, "AES"),
            new GCMParameterSpec(128, packed, 0, 12)
        );
        // The aad must match the one used in seal(), or doFinal fails tag verification with a
        // GeneralSecurityException.
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(packed, 12, packed.length - 12);
    }

    public static String box(String aad, JSONObject value, byte[] key)
        throws
            IOException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException,
            ShortBufferException {
        ByteArrayOutputStream loose = new ByteArrayOutputStream();
        // The gzip stream must be closed before toByteArray() so its trailer is written; reading
        // earlier would give a truncated archive.
        try (GZIPOutputStream zipped = new GZIPOutputStream(loose)) {
            zipped.write(value.toString().getBytes(StandardCharsets.UTF_8));
        }
        byte[] encrypted = seal(key, loose.toByteArray(), aad);
        return android.util.Base64.encodeToString(
            encrypted,
            android.util.Base64.NO_WRAP
        );
    }

    public static JSONObject unbox(byte[] key, String encrypted, String aad)
        throws IOException, GeneralSecurityException, JSONException {
        // Reverses box(): Base64 decode, then authenticate and decrypt with the same key and aad,
        // then gunzip. Malformed Base64 makes decode throw IllegalArgumentException.
        byte[] plain = open(
            key,
            android.util.Base64.decode(
                encrypted,
                android.util.Base64.NO_WRAP
            ),
            aad
        );
        try (
            GZIPInputStream zipped = new GZIPInputStream(
                new ByteArrayInputStream(plain)
            );
            ByteArrayOutputStream loose = new ByteArrayOutputStream(
                plain.length * 3
            )
        ) {
            byte[] block = new byte[8192];
            int got;
            // Reads until the gzip stream reports no more bytes, then parses the whole text as one
            // JSON object.
            while ((got = zipped.read(block)) > 0) {
                loose.write(block, 0, got);
            }
            return new JSONObject(
                loose.toString(StandardCharsets.UTF_8.name())
            );
        }
    }

    public static byte[] unhex(String text) {
        // Two characters make one byte, so a trailing odd character is ignored.
        byte[] values = new byte[text.length() / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = (byte) (
                (Character.digit(text.charAt(i * 2), 16) << 4) |
                Character.digit(text.charAt(i * 2 + 1), 16)
            );
        }
        return values;
    }

    /**
     * Builds feeds offline from CHANNELS, with one live channel-list feed per row, each holding a
     * single candidate whose URL and referer embed that row's id.
     */
    public static ArrayList<Candidate.Feed> fetch() {
        ArrayList<Candidate.Feed> feeds = new ArrayList<>(CHANNELS.length);
        for (String[] channel : CHANNELS) {
            Candidate.Feed feed = new Candidate.Feed("blossomz");
            feed.title = channel[1];
            feed.channelList = true;
            feed.live = true;
            Candidate candidate = new Candidate(
                1,
                "blossomz",
                "https://play.blossomz.store/live/" + channel[0] + ".m3u8"
            );
            candidate.label = Text.clean(channel[1]);
            candidate.referer = "https://play.blossomz.store/?ch=" + channel[0];
            candidate.channel = true;
            candidate.channelName = channel[1];
            candidate.lang = "en";
            feed.streams.add(candidate);
            feeds.add(feed);
        }
        return feeds;
    }

    /**
     * Fetches one page of the listing and keeps the first 10 entries at most.
     */
    public static ArrayList<Candidate.Feed> fetchHbcu() throws IOException, JSONException {
        JSONObject root = new JSONObject(
            Http.get(
                "https://1stud.io/api/channel_293/webtv_json/v1/tab/1700/1701/videos?page=1&per_page=10"
            )
        );
        JSONArray videos = root
            .getJSONObject("content")
            .getJSONArray("videos");
        String advertised = null;
        for (
            int i = 0, limit = Math.min(10, videos.length());
            i < limit;
            i++
        ) {
            JSONObject video = videos.optJSONObject(i);
            // Only the entry with id 561, title "GO LIVE" and is_live 1 qualifies.
            if (
                video == null ||
                video.optInt("_id") != 561 ||
                !"GO LIVE".equals(video.optString("title")) ||
                video.optInt("is_live") != 1
            ) continue;
            JSONObject payment = video.optJSONObject("ppv");
            // The pay-per-view "enabled" field must be numeric and equal to 0, so paid or
            // ambiguous entries are skipped.
            if (
                payment == null ||
                !(payment.opt("enabled") instanceof Number) ||
                payment.optDouble("enabled") != 0.0
            ) continue;
            String location = video.optString("hls_url");
            // Everything from "?config" is cut off. Without it, the query is cut at the first '?'
            // only when the URL contains '['; a cut at index 0 is skipped.
            int query = location.indexOf("?config");
            if (query < 0) {
                query = location.indexOf('[') >= 0 ? location.indexOf('?') : -1;
            }
            if (query > 0) location = location.substring(0, query);
            // Only https URLs are kept. The loop still stops at the first qualifying entry, so a
            // non-https match yields an empty list.
            if (location.startsWith("https://")) {
                advertised = location;
            }
            break;
        }
        ArrayList<Candidate.Feed> feeds = new ArrayList<>();
        // When no entry qualified the list is empty, not null.
        if (advertised == null) return feeds;
        Candidate.Feed feed = new Candidate.Feed("hbcugo");
        feed.channelList = true;
        feed.title = "HBCU GO";
        Candidate candidate = new Candidate(1, "hbcugo", advertised);
        candidate.referer = "https://sports.hbcugo.tv/";
        candidate.label = Text.clean("HBCU GO");
        candidate.channel = true;
        candidate.channelName = "HBCU GO";
        feed.streams.add(candidate);
        feeds.add(feed);
        return feeds;
    }
}
