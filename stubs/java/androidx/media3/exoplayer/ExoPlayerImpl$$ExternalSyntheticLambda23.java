/*
 * Stand-in for a shrinker-made androidx.media3 lambda (not served by Maven Central here). Reached only
 * from merged library code in the app (App$$ExternalSyntheticLambda4 kind 3): it does nothing here.
 */
package androidx.media3.exoplayer;

import androidx.media3.container.ReorderingBufferQueue;

public final class ExoPlayerImpl$$ExternalSyntheticLambda23 implements Runnable {
    public ExoPlayerImpl$$ExternalSyntheticLambda23(ReorderingBufferQueue state, ExoPlayerImpl$$ExternalSyntheticLambda24 call, int kind) {
    }

    @Override
    public void run() {
    }
}
