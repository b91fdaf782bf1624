/*
 * Stand-in for a shrunk androidx.media3 class (not served by Maven Central here). The shrinker merged
 * another role into it (a state held on two handlers: unusedParsableByteArrays and outputConsumer are
 * the background and foreground handler wrappers, pendingBuffers and lastQueuedBuffer the two copies
 * of the value). Reached only from merged library code in the app; plain members.
 */
package androidx.media3.container;

public final class ReorderingBufferQueue {
    public Object unusedParsableByteArrays;
    public Object outputConsumer;
    public Object pendingBuffers;
    public Object lastQueuedBuffer;
    public int reorderingQueueSize;

    public void runInBackground(Runnable runnable) {
    }

    public void updateStateInForeground(int value) {
    }
}
