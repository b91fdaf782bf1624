/*
 * Stand-in for androidx.media3 (media3-exoplayer): not served by Maven Central here.
 */
package androidx.media3.exoplayer.drm;

import androidx.media3.exoplayer.source.MediaSource$MediaPeriodId;

public interface DrmSessionEventListener {
    void onDrmSessionAcquired(int windowIndex, MediaSource$MediaPeriodId mediaPeriodId, int state);
}
