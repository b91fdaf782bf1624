/*
 * Stand-in for androidx.media3 (media3-common) MimeTypes: not served by Maven Central here. Only the
 * members the app uses.
 */
package androidx.media3.common;

import java.util.Locale;

public final class MimeTypes {
    private MimeTypes() {}

    public static final String APPLICATION_CEA608 = "application/cea-608";
    public static final String APPLICATION_CEA708 = "application/cea-708";
    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
    public static final String APPLICATION_MPD = "application/dash+xml";
    public static final String VIDEO_H264 = "video/avc";
    public static final String VIDEO_H265 = "video/hevc";

    /** Lower-cases the type and maps the few known aliases to their usual name. */
    public static String normalizeMimeType(String mimeType) {
        if (mimeType == null) return null;
        String lower = mimeType.toLowerCase(Locale.US);
        switch (lower) {
            case "audio/x-flac": return "audio/flac";
            case "audio/mp3": return "audio/mpeg";
            case "audio/x-wav": return "audio/wav";
            default: return lower;
        }
    }
}
