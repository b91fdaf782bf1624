/*
 * Stand-in for a shrunk androidx.media3 class (not served by Maven Central here): the receiver for
 * "audio becoming noisy" whose handling the app keeps in ChecksRunnable kind 2; its outer object is
 * the app's merged WebFix.Fixes. Nothing registers it, so it receives nothing.
 */
package androidx.media3.common.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.media3.common.util.SystemHandlerWrapper;
import androidx.media3.exoplayer.ExoPlayerImpl$ComponentListener;

import app.dalnevia.sports.WebFix;

public final class AudioBecomingNoisyManager$AudioBecomingNoisyReceiver extends BroadcastReceiver {
    public final WebFix.Fixes this$0;
    public final ExoPlayerImpl$ComponentListener listener;

    public AudioBecomingNoisyManager$AudioBecomingNoisyReceiver(WebFix.Fixes manager, SystemHandlerWrapper eventHandler,
            ExoPlayerImpl$ComponentListener listener) {
        this.this$0 = manager;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
