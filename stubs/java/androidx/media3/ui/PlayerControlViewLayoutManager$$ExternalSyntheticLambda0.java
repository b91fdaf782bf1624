/*
 * Stand-in for a shrinker-made androidx.media3-ui lambda (not served by Maven Central here): posted
 * only by the app's merged layout code; it does nothing here.
 */
package androidx.media3.ui;

public final class PlayerControlViewLayoutManager$$ExternalSyntheticLambda0 implements Runnable {
    public PlayerControlViewLayoutManager$$ExternalSyntheticLambda0(PlayerControlViewLayoutManager manager, int kind) {
    }

    @Override
    public void run() {
    }
}
