/*
 * Stand-in for androidx.media3 (media3-exoplayer-hls): not served by Maven Central here. A master
 * playlist: its variants (EXT-X-STREAM-INF), renditions (EXT-X-MEDIA) and content steering.
 */
package androidx.media3.exoplayer.hls.playlist;

import android.net.Uri;

import androidx.media3.common.Format;

import java.util.Collections;
import java.util.List;

public final class HlsMultivariantPlaylist extends HlsPlaylist {
    public final List<Variant> variants;
    public final List<Rendition> videos;
    public final List<Rendition> audios;
    public final List<Rendition> subtitles;
    /** EXT-X-CONTENT-STEERING, or null when the playlist has none. */
    public final ContentSteeringInfo contentSteeringInfo;

    public HlsMultivariantPlaylist(List<Variant> variants, List<Rendition> videos, List<Rendition> audios,
            List<Rendition> subtitles, ContentSteeringInfo contentSteeringInfo) {
        this.variants = Collections.unmodifiableList(variants);
        this.videos = Collections.unmodifiableList(videos);
        this.audios = Collections.unmodifiableList(audios);
        this.subtitles = Collections.unmodifiableList(subtitles);
        this.contentSteeringInfo = contentSteeringInfo;
    }

    public static final class Variant {
        public final Uri url;
        public final Format format;
        public final String stableVariantId;
        public final String pathwayId;
        public final String videoGroupId;
        public final String audioGroupId;
        public final String subtitleGroupId;

        public Variant(Uri url, Format format, String stableVariantId, String pathwayId, String videoGroupId,
                String audioGroupId, String subtitleGroupId) {
            this.url = url;
            this.format = format;
            this.stableVariantId = stableVariantId;
            this.pathwayId = pathwayId;
            this.videoGroupId = videoGroupId;
            this.audioGroupId = audioGroupId;
            this.subtitleGroupId = subtitleGroupId;
        }
    }

    public static final class Rendition {
        /** Null for a rendition carried inside the variant streams. */
        public final Uri url;
        public final Format format;
        public final String groupId;
        public final String name;
        public final String stableRenditionId;

        public Rendition(Uri url, Format format, String groupId, String name, String stableRenditionId) {
            this.url = url;
            this.format = format;
            this.groupId = groupId;
            this.name = name;
            this.stableRenditionId = stableRenditionId;
        }
    }

    /** Only its presence is read. */
    public static final class ContentSteeringInfo {
    }
}
