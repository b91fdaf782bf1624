/*
 * Stand-in for androidx.media3 (media3-datasource): not served by Maven Central here. The read API the
 * stand-in player uses: open a DataSpec, read until C.RESULT_END_OF_INPUT (-1), close.
 */
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface DataSource {
    /** Opens the source; returns the number of bytes that can be read, or -1 when unknown. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to length bytes; returns the number read, or C.RESULT_END_OF_INPUT (-1) at the end. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    /** The URI actually read (after redirects), or null when not open. */
    Uri getUri();

    void close() throws IOException;

    default Map<String, List<String>> getResponseHeaders() {
        return Collections.emptyMap();
    }

    interface Factory {
        DataSource createDataSource();
    }
}
