/*
 * Stand-in for androidx.media3 (media3-common): not served by Maven Central here. A playlist or
 * manifest that can't be read.
 */
package androidx.media3.common;

import java.io.IOException;

public class ParserException extends IOException {
    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }

    public static ParserException createForMalformedManifest(String message, Throwable cause) {
        return new ParserException(message, cause);
    }
}
