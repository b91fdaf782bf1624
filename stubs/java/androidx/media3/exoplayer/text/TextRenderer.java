/*
 * Stand-in for androidx.media3 (media3-exoplayer): not served by Maven Central here. Decodes nothing.
 */
package androidx.media3.exoplayer.text;

import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.ExoPlayerImpl$ComponentListener;

public final class TextRenderer extends BaseRenderer {
    public TextRenderer(ExoPlayerImpl$ComponentListener output, Looper outputLooper) {
        super(C.TRACK_TYPE_TEXT);
    }
}
