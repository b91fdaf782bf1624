/*
 * Stand-in for androidx.media3 (media3-datasource) HttpDataSource.InvalidResponseCodeException: not
 * served by Maven Central here; top-level under the binary name the app imports. Thrown when an HTTP
 * answer's status is not 2xx.
 */
package androidx.media3.datasource;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class HttpDataSource$InvalidResponseCodeException extends IOException {
    public final int responseCode;
    public final String responseMessage;
    public final Map<String, List<String>> headerFields;
    public final byte[] responseBody;

    public HttpDataSource$InvalidResponseCodeException(int responseCode) {
        this(responseCode, null, Collections.emptyMap(), new byte[0]);
    }

    public HttpDataSource$InvalidResponseCodeException(int responseCode, String responseMessage,
            Map<String, List<String>> headerFields, byte[] responseBody) {
        super("Response code: " + responseCode);
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.headerFields = headerFields;
        this.responseBody = responseBody;
    }
}
