/*
 * Stand-in for androidx.media3 (media3-common): not served by Maven Central here. Only the members
 * the app and the stand-in parsers use.
 */
package androidx.media3.common;

import java.io.IOException;

public class ParserException extends IOException {
    public static final int DATA_TYPE_MEDIA = 1;
    public static final int DATA_TYPE_MANIFEST = 4;

    public final boolean contentIsMalformed;
    /** DATA_TYPE_MANIFEST for playlists and manifests, DATA_TYPE_MEDIA for media containers. */
    public final int dataType;

    public ParserException(String message, Throwable cause, boolean contentIsMalformed, int dataType) {
        super(message, cause);
        this.contentIsMalformed = contentIsMalformed;
        this.dataType = dataType;
    }

    public static ParserException createForMalformedManifest(String message, Throwable cause) {
        return new ParserException(message, cause, true, DATA_TYPE_MANIFEST);
    }

    public static ParserException createForMalformedContainer(String message, Throwable cause) {
        return new ParserException(message, cause, true, DATA_TYPE_MEDIA);
    }
}
