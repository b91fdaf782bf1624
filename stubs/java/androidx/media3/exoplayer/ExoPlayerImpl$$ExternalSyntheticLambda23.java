/*
 * Stand-in for a shrinker-made androidx.media3 lambda (not served by Maven Central here). Reached only
 * from merged library code in the app (App$$ExternalSyntheticLambda4 kind 3): keeps what it was given.
 */
package androidx.media3.exoplayer;

import androidx.media3.container.ReorderingBufferQueue;

public final class ExoPlayerImpl$$ExternalSyntheticLambda23 implements Runnable {
    public final ReorderingBufferQueue f$0;
    public final ExoPlayerImpl$$ExternalSyntheticLambda24 f$1;
    public final int kind;

    public ExoPlayerImpl$$ExternalSyntheticLambda23(ReorderingBufferQueue state, ExoPlayerImpl$$ExternalSyntheticLambda24 call, int kind) {
        this.f$0 = state;
        this.f$1 = call;
        this.kind = kind;
    }

    @Override
    public void run() {
        f$0.reorderingQueueSize--;
    }
}
