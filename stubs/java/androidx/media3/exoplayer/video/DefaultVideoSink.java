/*
 * Stand-in for a shrunk androidx.media3 (media3-exoplayer) class: not served by Maven Central here.
 */
package androidx.media3.exoplayer.video;

public final class DefaultVideoSink {
    public interface Listener {
        default void onFrameAvailableForRendering() {}
    }

    public Listener listener = new Listener() {};
}
