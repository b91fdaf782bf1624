/*
 * Stand-in for a shrunk androidx.media3-ui class (not served by Maven Central here): the parts of a
 * control view's layout manager the app's merged code reads and drives; plain members.
 */
package androidx.media3.ui;

import android.animation.AnimatorSet;
import android.view.View;

public final class PlayerControlViewLayoutManager {
    public final PlayerControlView playerControlView;
    public View centerControls;
    public View timeView;
    public View overflowShowButton;
    public View bottomBar;
    public boolean isMinimalMode;
    public final AnimatorSet overflowShowAnimator = new AnimatorSet();
    public final AnimatorSet overflowHideAnimator = new AnimatorSet();

    public PlayerControlViewLayoutManager(PlayerControlView playerControlView) {
        this.playerControlView = playerControlView;
    }

    public static int getWidthWithMargins(View view) {
        return view == null ? 0 : view.getWidth();
    }

    public void resetHideCallbacks() {
    }
}
