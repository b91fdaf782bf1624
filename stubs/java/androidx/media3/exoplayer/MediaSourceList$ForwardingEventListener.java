/*
 * Stand-in for a shrunk androidx.media3 (media3-exoplayer) class: not served by Maven Central here.
 */
package androidx.media3.exoplayer;

public final class MediaSourceList$ForwardingEventListener {
    public final MediaSourceList this$0;

    public MediaSourceList$ForwardingEventListener(MediaSourceList list) {
        this.this$0 = list;
    }
}
