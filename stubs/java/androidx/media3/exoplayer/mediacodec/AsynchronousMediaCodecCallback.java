/*
 * Stand-in for a shrunk androidx.media3 (media3-exoplayer) class: not served by Maven Central here.
 * Only the state the app's merged code (ChecksRunnable kind 13) reads and changes.
 */
package androidx.media3.exoplayer.mediacodec;

public final class AsynchronousMediaCodecCallback {
    public final Object lock = new Object();
    public boolean shutDown;
    public long pendingFlushCount;
    public IllegalStateException internalException;

    public void flushInternal() {
    }
}
