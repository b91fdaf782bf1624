/*
 * Stand-in for androidx.media3 (media3-exoplayer) DrmSessionEventListener.EventDispatcher: not served
 * by Maven Central here; top-level under the binary name the app imports.
 */
package androidx.media3.exoplayer.drm;

import androidx.media3.exoplayer.source.MediaSource$MediaPeriodId;

public final class DrmSessionEventListener$EventDispatcher {
    public final int windowIndex;
    public final MediaSource$MediaPeriodId mediaPeriodId;

    public DrmSessionEventListener$EventDispatcher(int windowIndex, MediaSource$MediaPeriodId mediaPeriodId) {
        this.windowIndex = windowIndex;
        this.mediaPeriodId = mediaPeriodId;
    }
}
