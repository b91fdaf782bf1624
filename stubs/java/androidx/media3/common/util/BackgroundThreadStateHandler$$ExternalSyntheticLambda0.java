/*
 * Stand-in for a shrinker-made androidx.media3 lambda (not served by Maven Central here): a task the
 * app's merged code posts to a background handler with a state value. Reached only from merged
 * library code that the stand-in player never starts, so it only keeps what it was given.
 */
package androidx.media3.common.util;

import androidx.media3.container.ReorderingBufferQueue;

public final class BackgroundThreadStateHandler$$ExternalSyntheticLambda0 implements Runnable {
    public final ReorderingBufferQueue f$0;
    public final Object f$1;
    public final int kind;

    public BackgroundThreadStateHandler$$ExternalSyntheticLambda0(ReorderingBufferQueue state, Integer value, int kind) {
        this.f$0 = state;
        this.f$1 = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        f$0.pendingBuffers = f$1;
    }
}
