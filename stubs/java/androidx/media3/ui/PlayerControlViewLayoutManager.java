/*
 * Stand-in for a shrunk androidx.media3-ui class (not served by Maven Central here): the parts of a
 * control view's layout manager the app's merged code reads and drives.
 */
package androidx.media3.ui;

import android.animation.AnimatorSet;
import android.view.View;
import android.view.ViewGroup;

public final class PlayerControlViewLayoutManager {
    public final PlayerControlView playerControlView;
    public View centerControls;
    public View timeView;
    public View overflowShowButton;
    public View bottomBar;
    public boolean isMinimalMode;
    public final AnimatorSet overflowShowAnimator = new AnimatorSet();
    public final AnimatorSet overflowHideAnimator = new AnimatorSet();
    public int hideCallbackResets;

    public PlayerControlViewLayoutManager(PlayerControlView playerControlView) {
        this.playerControlView = playerControlView;
    }

    /** A view's width with its horizontal margins; 0 for no view. */
    public static int getWidthWithMargins(View view) {
        if (view == null) return 0;
        int width = view.getWidth();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            width += margins.leftMargin + margins.rightMargin;
        }
        return width;
    }

    public void resetHideCallbacks() {
        hideCallbackResets++;
    }
}
