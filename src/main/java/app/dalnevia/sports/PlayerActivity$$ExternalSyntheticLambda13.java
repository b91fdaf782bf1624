/*
 * One window-insets listener has two behaviours, chosen by the constructor that built it: the
 * PlayerActivity constructor sets $r8$classId to 0, and the FrameLayout constructor sets it to 1,
 * which the default branch handles. Case 0 pads the player's control row and its Streams panel
 * away from a display cutout, using f$1 as the base edge padding. The other case moves the view's
 * top-left margin clear of the stable insets and of any cutout, subtracts the padding its
 * FrameLayout already applies, and adds f$1 as an extra gap. Both cases return the insets
 * unchanged, so they keep flowing to other listeners.
 */
package app.dalnevia.sports;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.json.JSONObject;

public final class PlayerActivity$$ExternalSyntheticLambda13 implements View.OnApplyWindowInsetsListener {
    public final int $r8$classId;
    public final int f$1;
    public final KeyEvent.Callback f$0;

    /**
     * Builds the margin variant (id 1) for a view that sits inside frameLayout, with i as the
     * extra gap beyond the insets.
     */
    public PlayerActivity$$ExternalSyntheticLambda13(int i, FrameLayout frameLayout) {
        this.$r8$classId = 1;
        this.f$1 = i;
        this.f$0 = frameLayout;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        switch (this.$r8$classId) {
            case 0: {
                int i = Build.VERSION.SDK_INT;
                PlayerActivity playerActivity = (PlayerActivity) this.f$0;
                int safeInsetLeft = 0;
                int safeInsetRight = 0;
                // Cutout data exists only from API 28. Below that, both safe insets stay 0 and
                // only the base padding f$1 is applied.
                if (i >= 28) {
                    JSONObject reportProblem = PlayerActivity.reportProblem;
                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                    if (displayCutout != null) {
                        safeInsetLeft = displayCutout.getSafeInsetLeft();
                        safeInsetRight = displayCutout.getSafeInsetRight();
                    }
                }
                LinearLayout linearLayout = playerActivity.bottom;
                int i2 = this.f$1;
                // Example: with f$1 at 48 and a 90px cutout on the left, the row gets 138px of
                // left padding and 48px on the right. The row keeps its own bottom padding.
                linearLayout.setPadding(i2 + safeInsetLeft, 0, i2 + safeInsetRight, linearLayout.getPaddingBottom());
                // The panel keeps 22dp on its left and grows only on the right, because it is
                // anchored to the right edge, where the cutout can overlap it.
                playerActivity.panel.setPadding(Ui.dp(playerActivity, 22.0f), playerActivity.panel.getPaddingTop(), Ui.dp(playerActivity, 22.0f) + safeInsetRight, playerActivity.panel.getPaddingBottom());
                return windowInsets;
            }
            default: {
                int stableInsetLeft = windowInsets.getStableInsetLeft();
                int stableInsetTop = windowInsets.getStableInsetTop();
                if (Build.VERSION.SDK_INT >= 28) {
                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                    if (displayCutout != null) {
                        // Each axis takes the larger of the stable inset and the cutout's safe
                        // inset, so the view clears whichever of the two reaches further in.
                        stableInsetLeft = Math.max(stableInsetLeft, displayCutout.getSafeInsetLeft());
                        stableInsetTop = Math.max(stableInsetTop, displayCutout.getSafeInsetTop());
                    }
                }
                // The cast assumes the view is laid out inside a FrameLayout, since it must expose
                // leftMargin and topMargin.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                FrameLayout frameLayout = (FrameLayout) this.f$0;
                // Padding the container already applies is not counted twice. Example: a stable
                // left inset of 48, container left padding of 16 and f$1 of 12 give 48-16+12 = 44.
                // If the padding exceeds the inset, the max clamps that part to 0, which leaves
                // only f$1.
                int max = Math.max(0, stableInsetLeft - frameLayout.getPaddingLeft()) + this.f$1;
                int max2 = Math.max(0, stableInsetTop - frameLayout.getPaddingTop()) + this.f$1;
                // setLayoutParams runs only when a margin actually changed. Insets can be
                // dispatched repeatedly, and each setLayoutParams call asks for a new layout pass.
                if (layoutParams.leftMargin != max || layoutParams.topMargin != max2) {
                    layoutParams.leftMargin = max;
                    layoutParams.topMargin = max2;
                    view.setLayoutParams(layoutParams);
                }
                return windowInsets;
            }
        }
    }

    /**
     * Builds the padding variant (id 0); i is the base edge padding for the control row on both
     * sides.
     */
    public PlayerActivity$$ExternalSyntheticLambda13(PlayerActivity activity, int i) {
        this.$r8$classId = 0;
        this.f$0 = activity;
        this.f$1 = i;
    }
}
