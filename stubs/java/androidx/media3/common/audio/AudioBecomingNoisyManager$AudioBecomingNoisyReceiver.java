/*
 * Stand-in for a shrunk androidx.media3 class (not served by Maven Central here): the receiver for
 * "audio becoming noisy" whose handling the app keeps in ChecksRunnable kind 2; its outer object is
 * the app's merged WebFix.Fixes.
 */
package androidx.media3.common.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import androidx.media3.common.util.SystemHandlerWrapper;
import androidx.media3.exoplayer.ExoPlayerImpl$ComponentListener;

import app.dalnevia.sports.ChecksRunnable;
import app.dalnevia.sports.WebFix;

public final class AudioBecomingNoisyManager$AudioBecomingNoisyReceiver extends BroadcastReceiver {
    public final WebFix.Fixes this$0;
    public final SystemHandlerWrapper eventHandler;
    public final ExoPlayerImpl$ComponentListener listener;

    public AudioBecomingNoisyManager$AudioBecomingNoisyReceiver(WebFix.Fixes manager, SystemHandlerWrapper eventHandler,
            ExoPlayerImpl$ComponentListener listener) {
        this.this$0 = manager;
        this.eventHandler = eventHandler;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            eventHandler.post(new ChecksRunnable(2, this));
        }
    }
}
