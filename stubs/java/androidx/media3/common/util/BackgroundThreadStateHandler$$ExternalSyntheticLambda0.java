/*
 * Stand-in for a shrinker-made androidx.media3 lambda (not served by Maven Central here): a task the
 * app's merged code posts to a background handler with a state value. Reached only from merged
 * library code that the stand-in player never starts, so it does nothing.
 */
package androidx.media3.common.util;

import androidx.media3.container.ReorderingBufferQueue;

public final class BackgroundThreadStateHandler$$ExternalSyntheticLambda0 implements Runnable {
    public BackgroundThreadStateHandler$$ExternalSyntheticLambda0(ReorderingBufferQueue state, Integer value, int kind) {
    }

    @Override
    public void run() {
    }
}
