/*
 * Stand-in for androidx.media3 (media3-datasource): not served by Maven Central here. What to read:
 * a URI and extra request headers.
 */
package androidx.media3.datasource;

import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class DataSpec {
    public final Uri uri;
    public final Map<String, String> httpRequestHeaders;

    public DataSpec(Uri uri) {
        this(uri, Collections.emptyMap());
    }

    public DataSpec(Uri uri, Map<String, String> httpRequestHeaders) {
        this.uri = uri;
        this.httpRequestHeaders = httpRequestHeaders;
    }

    public DataSpec withUri(Uri newUri) {
        return new DataSpec(newUri, httpRequestHeaders);
    }

    /** The headers given here are added to (and win over) the ones already set. */
    public DataSpec withAdditionalHeaders(Map<String, String> headers) {
        HashMap<String, String> all = new HashMap<>(httpRequestHeaders);
        all.putAll(headers);
        return new DataSpec(uri, all);
    }
}
