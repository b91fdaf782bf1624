/*
 * Stand-in for androidx.media3 (media3-datasource): not served by Maven Central here. What to read:
 * a URI, optional byte range and extra request headers.
 */
package androidx.media3.datasource;

import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class DataSpec {
    public final Uri uri;
    public final long position;
    /** Bytes to read, or -1 for all. */
    public final long length;
    public final Map<String, String> httpRequestHeaders;

    public DataSpec(Uri uri) {
        this(uri, 0, -1, Collections.emptyMap());
    }

    public DataSpec(Uri uri, long position, long length, Map<String, String> httpRequestHeaders) {
        this.uri = uri;
        this.position = position;
        this.length = length;
        this.httpRequestHeaders = Collections.unmodifiableMap(new HashMap<>(httpRequestHeaders));
    }

    public DataSpec withUri(Uri newUri) {
        return new DataSpec(newUri, position, length, httpRequestHeaders);
    }

    /** The headers given here are added to (and win over) the ones already set. */
    public DataSpec withAdditionalHeaders(Map<String, String> headers) {
        HashMap<String, String> all = new HashMap<>(httpRequestHeaders);
        all.putAll(headers);
        return new DataSpec(uri, position, length, all);
    }

    public DataSpec withRequestHeaders(Map<String, String> headers) {
        return new DataSpec(uri, position, length, headers);
    }

    @Override
    public String toString() {
        return "DataSpec[" + uri + ", " + position + ", " + length + "]";
    }
}
