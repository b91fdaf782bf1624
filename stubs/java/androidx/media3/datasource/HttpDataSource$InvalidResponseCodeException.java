/*
 * Stand-in for androidx.media3 (media3-datasource) HttpDataSource.InvalidResponseCodeException: not
 * served by Maven Central here; top-level under the binary name the app imports. Thrown when an HTTP
 * answer's status is not 2xx.
 */
package androidx.media3.datasource;

import java.io.IOException;

public final class HttpDataSource$InvalidResponseCodeException extends IOException {
    public final int responseCode;

    public HttpDataSource$InvalidResponseCodeException(int responseCode) {
        super("Response code: " + responseCode);
        this.responseCode = responseCode;
    }
}
