/*
 * Stand-in for androidx.media3 (media3-exoplayer-hls): not served by Maven Central here. What both
 * playlist kinds share: the playlist's URI and its tag lines in order.
 */
package androidx.media3.exoplayer.hls.playlist;

import java.util.Collections;
import java.util.List;

public abstract class HlsPlaylist {
    public final String baseUri;
    /** Every line starting with "#EXT", in playlist order (EXTINF lines included). */
    public final List<String> tags;
    public final boolean hasIndependentSegments;

    protected HlsPlaylist(String baseUri, List<String> tags, boolean hasIndependentSegments) {
        this.baseUri = baseUri;
        this.tags = Collections.unmodifiableList(tags);
        this.hasIndependentSegments = hasIndependentSegments;
    }
}
