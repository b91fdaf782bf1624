/*
 * Stand-in for a shrunk androidx.media3 (media3-exoplayer) class: not served by Maven Central here.
 * A vsync callback for its choreographer; reached only from merged code, it does nothing.
 */
package androidx.media3.exoplayer.video;

import android.view.Choreographer;

public final class VideoFrameReleaseHelper$VSyncSamplerV33 implements Choreographer.VsyncCallback {
    public final Choreographer choreographer;

    public VideoFrameReleaseHelper$VSyncSamplerV33(Choreographer choreographer) {
        this.choreographer = choreographer;
    }

    @Override
    public void onVsync(Choreographer.FrameData data) {
    }
}
