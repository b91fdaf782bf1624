/*
 * Stand-in for a shrunk androidx.media3 (media3-exoplayer) builder: not served by Maven Central here;
 * the app sets its fields directly.
 */
package androidx.media3.exoplayer.video;

import android.content.Context;
import android.os.Handler;

import androidx.media3.common.AdOverlayInfo;
import androidx.media3.exoplayer.ExoPlayerImpl$ComponentListener;

public final class MediaCodecVideoRenderer$Builder {
    public final Context context;
    public AdOverlayInfo codecAdapterFactory;
    public long allowedJoiningTimeMs;
    public boolean enableDecoderFallback;
    public Handler eventHandler;
    public ExoPlayerImpl$ComponentListener eventListener;
    public int maxDroppedFramesToNotify;
    public boolean buildCalled;

    public MediaCodecVideoRenderer$Builder(Context context) {
        this.context = context;
    }
}
