/*
 * Stand-in for androidx.media3 (media3-exoplayer-hls): not served by Maven Central here. A media
 * playlist: its segments with their times, sequence numbers and whether it has ended.
 */
package androidx.media3.exoplayer.hls.playlist;

import java.util.Collections;
import java.util.List;

public final class HlsMediaPlaylist extends HlsPlaylist {
    public static final int PLAYLIST_TYPE_UNKNOWN = 0;
    public static final int PLAYLIST_TYPE_VOD = 1;
    public static final int PLAYLIST_TYPE_EVENT = 2;

    public final int playlistType;
    public final long mediaSequence;
    public final int discontinuitySequence;
    public final long targetDurationUs;
    /** EXT-X-PROGRAM-DATE-TIME of the first segment in µs since the epoch, or 0 when not given. */
    public final long startTimeUs;
    public final boolean hasProgramDateTime;
    public final boolean hasEndTag;
    public final List<Segment> segments;
    /** Sum of the segment durations. */
    public final long durationUs;

    public HlsMediaPlaylist(String baseUri, List<String> tags, int playlistType, long mediaSequence,
            int discontinuitySequence, long targetDurationUs, long startTimeUs, boolean hasProgramDateTime,
            boolean hasEndTag, List<Segment> segments, boolean hasIndependentSegments) {
        super(baseUri, tags, hasIndependentSegments);
        this.playlistType = playlistType;
        this.mediaSequence = mediaSequence;
        this.discontinuitySequence = discontinuitySequence;
        this.targetDurationUs = targetDurationUs;
        this.startTimeUs = startTimeUs;
        this.hasProgramDateTime = hasProgramDateTime;
        this.hasEndTag = hasEndTag;
        this.segments = Collections.unmodifiableList(segments);
        long total = 0;
        for (Segment s : segments) total += s.durationUs;
        this.durationUs = total;
    }

    public static final class Segment {
        /** The URI as written in the playlist (may be relative to baseUri). */
        public final String url;
        public final long durationUs;
        public final String title;
        /** Start within the playlist: the sum of the durations before it. */
        public final long relativeStartTimeUs;
        public final int relativeDiscontinuitySequence;
        /** EXT-X-BYTERANGE, or -1 when the whole resource is the segment. */
        public final long byteRangeOffset;
        public final long byteRangeLength;

        public Segment(String url, long durationUs, String title, long relativeStartTimeUs,
                int relativeDiscontinuitySequence, long byteRangeOffset, long byteRangeLength) {
            this.url = url;
            this.durationUs = durationUs;
            this.title = title;
            this.relativeStartTimeUs = relativeStartTimeUs;
            this.relativeDiscontinuitySequence = relativeDiscontinuitySequence;
            this.byteRangeOffset = byteRangeOffset;
            this.byteRangeLength = byteRangeLength;
        }
    }
}
