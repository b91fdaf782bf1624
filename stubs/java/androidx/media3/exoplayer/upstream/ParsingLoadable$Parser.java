/*
 * Stand-in for androidx.media3 (media3-exoplayer) ParsingLoadable.Parser: not served by Maven Central
 * here; top-level under the binary name the app uses. Parses a loaded stream into an object.
 */
package androidx.media3.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface ParsingLoadable$Parser<T> {
    T parse(Uri uri, InputStream inputStream) throws IOException;
}
