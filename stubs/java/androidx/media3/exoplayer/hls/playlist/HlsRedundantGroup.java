/*
 * Stand-in for androidx.media3 (media3-exoplayer-hls): not served by Maven Central here. Reached only
 * from the app's merged playlist code in SyncPair, which nothing starts: plain members.
 */
package androidx.media3.exoplayer.hls.playlist;

import android.net.Uri;

import androidx.media3.common.Format;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class HlsRedundantGroup {
    public final LinkedHashMap<String, Uri> pathwayIdToPlaylistUrl = new LinkedHashMap<>();
    public final ArrayList<Integer> indicesInMultivariantPlaylist = new ArrayList<>();

    public HlsRedundantGroup(GroupKey groupKey, String pathwayId, Uri playlistUrl, int index) {
    }

    public ImmutableSet<String> getAllPathwayIds() {
        return ImmutableSet.copyOf(pathwayIdToPlaylistUrl.keySet());
    }

    public static final class GroupKey {
        public GroupKey(Format format, String stableId, String name) {
        }
    }
}
