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

    /** Lower-cases the type (the app passes only the caption types above). */
    public static String normalizeMimeType(String mimeType) {
        return mimeType == null ? null : mimeType.toLowerCase(Locale.US);
    }
}
