/*
 * Stand-in for androidx.media3 (media3-exoplayer): not served by Maven Central here. The stand-in
 * player decodes nothing; a renderer only tells its track type.
 */
package androidx.media3.exoplayer;

public abstract class BaseRenderer {
    public final int trackType;

    protected BaseRenderer(int trackType) {
        this.trackType = trackType;
    }
}
