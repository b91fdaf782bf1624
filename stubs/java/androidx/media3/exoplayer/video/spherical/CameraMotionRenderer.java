/*
 * Stand-in for androidx.media3 (media3-exoplayer): not served by Maven Central here. Decodes nothing.
 */
package androidx.media3.exoplayer.video.spherical;

import androidx.media3.common.C;
import androidx.media3.exoplayer.BaseRenderer;

public final class CameraMotionRenderer extends BaseRenderer {
    public CameraMotionRenderer() {
        super(C.TRACK_TYPE_CAMERA_MOTION);
    }
}
