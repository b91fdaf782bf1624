/*
 * Stand-in for a shrunk androidx.media3 (media3-exoplayer) class: not served by Maven Central here.
 * Counts vsync callbacks from its choreographer.
 */
package androidx.media3.exoplayer.video;

import android.view.Choreographer;

public final class VideoFrameReleaseHelper$VSyncSamplerV33 implements Choreographer.VsyncCallback {
    public final Choreographer choreographer;
    public volatile long sampledVsyncTimeNs;

    public VideoFrameReleaseHelper$VSyncSamplerV33(Choreographer choreographer) {
        this.choreographer = choreographer;
    }

    @Override
    public void onVsync(Choreographer.FrameData data) {
        sampledVsyncTimeNs = data.getFrameTimeNanos();
    }
}
