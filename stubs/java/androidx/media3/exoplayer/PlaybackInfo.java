/*
 * Stand-in for a shrunk androidx.media3 (media3-exoplayer) class: not served by Maven Central here.
 */
package androidx.media3.exoplayer;

import androidx.media3.common.Timeline;

public final class PlaybackInfo {
    public final Timeline timeline;

    public PlaybackInfo(Timeline timeline) {
        this.timeline = timeline;
    }
}
