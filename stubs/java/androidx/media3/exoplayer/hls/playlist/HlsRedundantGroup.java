/*
 * Stand-in for androidx.media3 (media3-exoplayer-hls): not served by Maven Central here. Playlists of
 * one rendition or variant (one GroupKey) reachable under several pathways, with their positions in
 * the multivariant playlist.
 */
package androidx.media3.exoplayer.hls.playlist;

import android.net.Uri;

import androidx.media3.common.Format;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;

public final class HlsRedundantGroup {
    public final GroupKey groupKey;
    public final LinkedHashMap<String, Uri> pathwayIdToPlaylistUrl = new LinkedHashMap<>();
    public final ArrayList<Integer> indicesInMultivariantPlaylist = new ArrayList<>();

    public HlsRedundantGroup(GroupKey groupKey, String pathwayId, Uri playlistUrl, int index) {
        this.groupKey = groupKey;
        pathwayIdToPlaylistUrl.put(pathwayId, playlistUrl);
        if (index != -1) indicesInMultivariantPlaylist.add(index);
    }

    public ImmutableSet<String> getAllPathwayIds() {
        return ImmutableSet.copyOf(pathwayIdToPlaylistUrl.keySet());
    }

    /**
     * What makes playlists redundant copies of each other: the same format (its id, which is only a
     * position, left out), stable id and name.
     */
    public static final class GroupKey {
        public final Format format;
        public final String stableId;
        public final String name;

        public GroupKey(Format format, String stableId, String name) {
            this.format = format;
            this.stableId = stableId;
            this.name = name;
        }

        private Object[] formatFields() {
            if (format == null) return new Object[0];
            return new Object[] {format.label, format.language, format.sampleMimeType, format.containerMimeType,
                    format.codecs, format.bitrate, format.width, format.height, format.frameRate};
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof GroupKey)) return false;
            GroupKey that = (GroupKey) other;
            return java.util.Arrays.equals(formatFields(), that.formatFields()) && Objects.equals(stableId, that.stableId)
                    && Objects.equals(name, that.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(java.util.Arrays.hashCode(formatFields()), stableId, name);
        }
    }
}
