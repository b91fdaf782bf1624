/*
 * Stand-in for androidx.media3 (media3-exoplayer): not served by Maven Central here. Decodes nothing;
 * the stand-in player reports video itself.
 */
package androidx.media3.exoplayer.video;

import androidx.media3.common.C;
import androidx.media3.exoplayer.BaseRenderer;

public final class MediaCodecVideoRenderer extends BaseRenderer {
    public MediaCodecVideoRenderer(MediaCodecVideoRenderer$Builder builder) {
        super(C.TRACK_TYPE_VIDEO);
    }
}
