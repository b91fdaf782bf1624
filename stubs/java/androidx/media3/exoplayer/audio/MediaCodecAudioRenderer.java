/*
 * Stand-in for androidx.media3 (media3-exoplayer): not served by Maven Central here. The stand-in
 * player decodes nothing; the renderer tells its track type and holds the flag merged code sets.
 */
package androidx.media3.exoplayer.audio;

import android.content.Context;
import android.os.Handler;

import androidx.media3.common.AdOverlayInfo;
import androidx.media3.common.C;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.ExoPlayerImpl$ComponentListener;

public final class MediaCodecAudioRenderer extends BaseRenderer {
    public boolean hasPendingReportedSkippedSilence;

    public MediaCodecAudioRenderer(Context context, AdOverlayInfo codecAdapterFactory, boolean enableDecoderFallback,
            Handler eventHandler, ExoPlayerImpl$ComponentListener eventListener, DefaultAudioSink audioSink) {
        super(C.TRACK_TYPE_AUDIO);
    }
}
