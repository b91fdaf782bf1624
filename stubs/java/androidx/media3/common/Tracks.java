/*
 * Stand-in for androidx.media3 (media3-common): not served by Maven Central here. The track groups of
 * the current stream, each with its formats.
 */
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(Collections.emptyList());

    private final List<Group> groups;

    public Tracks(List<Group> groups) {
        this.groups = groups;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public static final class Group {
        public final int length;
        private final int type;
        private final Format[] formats;

        public Group(int type, Format... formats) {
            this.type = type;
            this.formats = formats;
            this.length = formats.length;
        }

        public int getType() {
            return type;
        }

        public Format getTrackFormat(int trackIndex) {
            return formats[trackIndex];
        }
    }
}
