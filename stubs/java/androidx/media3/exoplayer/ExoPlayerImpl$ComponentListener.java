/*
 * Stand-in for a shrunk androidx.media3 (media3-exoplayer) class: not served by Maven Central here.
 * The player's inner listener given to the renderers; the app's merged code reads its player.
 */
package androidx.media3.exoplayer;

public final class ExoPlayerImpl$ComponentListener {
    public final ExoPlayerImpl this$0;

    public ExoPlayerImpl$ComponentListener(ExoPlayerImpl player) {
        this.this$0 = player;
    }
}
