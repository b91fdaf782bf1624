/*
 * Stand-in for a shrunk androidx.media3 (media3-exoplayer) class: not served by Maven Central here.
 * Holds the player's component listener that the app's merged code reads.
 */
package androidx.media3.exoplayer.audio;

import android.os.Handler;

import androidx.media3.exoplayer.ExoPlayerImpl$ComponentListener;

public final class AudioRendererEventListener$EventDispatcher {
    public final Handler handler;
    public final ExoPlayerImpl$ComponentListener listener;

    public AudioRendererEventListener$EventDispatcher(Handler handler, ExoPlayerImpl$ComponentListener listener) {
        this.handler = handler;
        this.listener = listener;
    }
}
