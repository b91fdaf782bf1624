/*
 * One layout-change listener class serves several screens. The kind code chosen at construction
 * picks a branch, and that branch casts target to the type it needs. The branches cover the notice
 * dialog resizer, the media player's settings popup and its minimal-mode check, a multiview
 * screen, the player side panel and, for any other code, an ImageView's insets. Most branches
 * return early when the view's size did not change, and work that would lay views out again is
 * handed to view.post so it runs after the current layout pass.
 */
package app.dalnevia.sports;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.PlayerControlViewLayoutManager;
import androidx.media3.ui.PlayerControlViewLayoutManager$$ExternalSyntheticLambda0;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    /**
     * target must be of the type cast to in the branch for this kind, or onLayoutChange throws
     * ClassCastException.
     */
    public final int kind;
    public final Object target;

    public LayoutChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.view.View.OnLayoutChangeListener
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (this.kind) {
            case 0:
                ((DialogResizer) this.target).run();
                return;
            case 1: {
                PlayerControlView playerControlView = (PlayerControlView) this.target;
                // A layout that keeps the size, or a settings popup that is not showing, needs no
                // change.
                if ((right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) || !playerControlView.settingsWindow.isShowing()) {
                    return;
                }
                playerControlView.updateSettingsWindowSize();
                // Offsets are relative to the anchor's bottom-left, so the popup ends
                // settingsWindowMargin from the control view's right edge and sits above the
                // anchor's bottom. Example: control width 1080, popup width 400 and margin 16 give
                // x = 664, and -1 keeps the popup's current width and height.
                playerControlView.settingsWindow.update(view, (playerControlView.getWidth() - playerControlView.settingsWindow.getWidth()) - playerControlView.settingsWindowMargin, (-playerControlView.settingsWindow.getHeight()) - playerControlView.settingsWindowMargin, -1, -1);
                return;
            }
            case 2: {
                PlayerControlViewLayoutManager layoutManager = (PlayerControlViewLayoutManager) this.target;
                View controlView = layoutManager.playerControlView;
                // Space left inside the control view's own padding, which is what the controls
                // have to fit into.
                int availableWidth = (controlView.getWidth() - controlView.getPaddingLeft()) - controlView.getPaddingRight();
                int availableHeight = (controlView.getHeight() - controlView.getPaddingBottom()) - controlView.getPaddingTop();
                View centerControls = layoutManager.centerControls;
                int centerPaddingHorizontal;
                if (centerControls == null) {
                    centerPaddingHorizontal = 0;
                } else {
                    centerPaddingHorizontal = centerControls.getPaddingLeft() + centerControls.getPaddingRight();
                }
                // With no centre controls the padding term is 0, so the width comes only from
                // getWidthWithMargins.
                int centerWidth = PlayerControlViewLayoutManager.getWidthWithMargins(centerControls) - centerPaddingHorizontal;
                int centerHeight = 0;
                if (centerControls != null) {
                    centerHeight = centerControls.getHeight();
                    ViewGroup.LayoutParams centerParams = centerControls.getLayoutParams();
                    if (centerParams instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) centerParams;
                        centerHeight += margins.topMargin + margins.bottomMargin;
                    }
                    // The height counts the outer margins but not the inner padding, in the same
                    // way as the width above.
                    centerHeight -= centerControls.getPaddingTop() + centerControls.getPaddingBottom();
                }
                // The controls need at least the wider of the centre block and the time view plus
                // overflow button placed side by side.
                int minWidth = Math.max(centerWidth, PlayerControlViewLayoutManager.getWidthWithMargins(layoutManager.timeView) + PlayerControlViewLayoutManager.getWidthWithMargins(layoutManager.overflowShowButton));
                View bottomBar = layoutManager.bottomBar;
                int bottomBarHeight = 0;
                if (bottomBar != null) {
                    bottomBarHeight = bottomBar.getHeight();
                    ViewGroup.LayoutParams bottomParams = bottomBar.getLayoutParams();
                    if (bottomParams instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) bottomParams;
                        bottomBarHeight += margins.topMargin + margins.bottomMargin;
                    }
                }
                // Example: a bottom bar of 48 px including margins and centre controls of 120 px
                // make any available height of 216 px or less count as minimal.
                boolean minimal = availableWidth <= minWidth || availableHeight <= bottomBarHeight * 2 + centerHeight;
                if (layoutManager.isMinimalMode != minimal) {
                    layoutManager.isMinimalMode = minimal;
                    // The flag changes at once, while the follow-up work for argument 1 is posted
                    // so it runs outside this layout pass.
                    view.post(new PlayerControlViewLayoutManager$$ExternalSyntheticLambda0(layoutManager, 1));
                }
                boolean widthChanged = right - left != oldRight - oldLeft;
                // A width change outside minimal mode queues the argument 2 follow-up; a change in
                // height only does not.
                if (layoutManager.isMinimalMode || !widthChanged) {
                    return;
                }
                view.post(new PlayerControlViewLayoutManager$$ExternalSyntheticLambda0(layoutManager, 2));
                return;
            }
            case 3: {
                MultiviewActivity multiviewActivity = (MultiviewActivity) this.target;
                if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) {
                    return;
                }
                // The activity's action is posted rather than run here, so any layout it triggers
                // happens after this pass.
                view.post(new MultiviewActivityAction(multiviewActivity, 3));
                return;
            }
            case 4: {
                PlayerActivity playerActivity = (PlayerActivity) this.target;
                // The width is taken from the new bounds passed to this callback, minus the root's
                // padding on both sides.
                int innerWidth = ((right - left) - playerActivity.root.getPaddingRight()) - playerActivity.root.getPaddingLeft();
                // The panel gets Ui.dp(playerActivity, 380) or the inner width, whichever is
                // smaller, so it narrows on small screens.
                int panelWidth = Math.min(Ui.dp(playerActivity, 380.0f), innerWidth);
                FrameLayout.LayoutParams panelParams = (FrameLayout.LayoutParams) playerActivity.panel.getLayoutParams();
                // A width of zero or less, such as padding that fills the whole view, is ignored,
                // and an unchanged width skips setLayoutParams and the relayout it would cause.
                if (panelWidth <= 0 || panelParams.width == panelWidth) {
                    return;
                }
                panelParams.width = panelWidth;
                playerActivity.panel.setLayoutParams(panelParams);
                return;
            }
            default:
                if ((right - left) - (oldRight - oldLeft) == 0 && (bottom - top) - (oldBottom - oldTop) == 0) {
                    return;
                }
                ((ImageView) this.target).requestApplyInsets();
                return;
        }
    }
}
