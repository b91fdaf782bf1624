/*
 * Stand-in for a shrinker-made androidx.media3-ui lambda (not served by Maven Central here): a layout
 * update posted after a layout pass: the control view is laid out again.
 */
package androidx.media3.ui;

public final class PlayerControlViewLayoutManager$$ExternalSyntheticLambda0 implements Runnable {
    public final PlayerControlViewLayoutManager f$0;
    public final int kind;

    public PlayerControlViewLayoutManager$$ExternalSyntheticLambda0(PlayerControlViewLayoutManager manager, int kind) {
        this.f$0 = manager;
        this.kind = kind;
    }

    @Override
    public void run() {
        f$0.playerControlView.requestLayout();
    }
}
