/*
 * Stand-in for a shrunk androidx.media3 (media3-exoplayer) class: not served by Maven Central here.
 * Holds one renderer of the internal player.
 */
package androidx.media3.exoplayer;

public final class RendererHolder {
    public final BaseRenderer primaryRenderer;

    public RendererHolder(BaseRenderer primaryRenderer) {
        this.primaryRenderer = primaryRenderer;
    }
}
