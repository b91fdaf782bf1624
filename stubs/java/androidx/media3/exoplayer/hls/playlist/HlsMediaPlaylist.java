/*
 * Stand-in for androidx.media3 (media3-exoplayer-hls): not served by Maven Central here. A media
 * playlist: its segments with their times, its media sequence and whether it has ended.
 */
package androidx.media3.exoplayer.hls.playlist;

import java.util.Collections;
import java.util.List;

public final class HlsMediaPlaylist extends HlsPlaylist {
    public static final int PLAYLIST_TYPE_UNKNOWN = 0;
    public static final int PLAYLIST_TYPE_VOD = 1;

    public final int playlistType;
    public final long mediaSequence;
    public final long targetDurationUs;
    public final boolean hasEndTag;
    public final List<Segment> segments;
    /** Sum of the segment durations. */
    public final long durationUs;

    public HlsMediaPlaylist(int playlistType, long mediaSequence, long targetDurationUs, boolean hasEndTag,
            List<Segment> segments) {
        this.playlistType = playlistType;
        this.mediaSequence = mediaSequence;
        this.targetDurationUs = targetDurationUs;
        this.hasEndTag = hasEndTag;
        this.segments = Collections.unmodifiableList(segments);
        long total = 0;
        for (Segment s : segments) total += s.durationUs;
        this.durationUs = total;
    }

    public static final class Segment {
        /** The URI as written in the playlist (may be relative to the playlist's). */
        public final String url;
        public final long durationUs;
        /** Start within the playlist: the sum of the durations before it. */
        public final long relativeStartTimeUs;

        public Segment(String url, long durationUs, long relativeStartTimeUs) {
            this.url = url;
            this.durationUs = durationUs;
            this.relativeStartTimeUs = relativeStartTimeUs;
        }
    }
}
