/*
 * Window-inset listener shared by two screens, chosen by $r8$classId: 0 pads the clip activity's
 * overlay away from side display cutouts, and any other value lays MainActivity out around the
 * system bars, cutout and keyboard and reports the result in dp. Both branches return the insets
 * they were given, unchanged.
 */
package app.dalnevia.sports;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

public final /* synthetic */ class ClipActivity$$ExternalSyntheticLambda7 implements View.OnApplyWindowInsetsListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Activity f$0;

    public /* synthetic */ ClipActivity$$ExternalSyntheticLambda7(Activity activity, int i) {
        this.$r8$classId = i;
        this.f$0 = activity;
    }

    @Override // android.view.View.OnApplyWindowInsetsListener
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        Activity activity = this.f$0;
        switch (this.$r8$classId) {
            case 0:
                int i = ClipActivity.$r8$clinit;
                ClipActivity clipActivity = (ClipActivity) activity;
                clipActivity.getClass();
                int dp = Ui.dp(clipActivity, 16.0f);
                // Cutout insets exist only from API 28; below that, or with no cutout, only the
                // fixed margin applies. At density 2, 16dp is 32px, and a 40px left cutout makes
                // the left padding 72px.
                int insetLeft = Build.VERSION.SDK_INT < 28 ? 0 : windowInsets.getDisplayCutout() == null ? 0 : windowInsets.getDisplayCutout().getSafeInsetLeft();
                int insetRight = Build.VERSION.SDK_INT < 28 ? 0 : windowInsets.getDisplayCutout() != null ? windowInsets.getDisplayCutout().getSafeInsetRight() : 0;
                View osd = clipActivity.osd;
                // Top padding is set to zero and bottom padding is kept, so only the two sides
                // react to the cutout.
                osd.setPadding(dp + insetLeft, 0, dp + insetRight, osd.getPaddingBottom());
                break;
            default:
                MainActivity mainActivity = (MainActivity) activity;
                boolean equals = "tablet".equals(mainActivity.form);
                int systemWindowInsetLeft = windowInsets.getSystemWindowInsetLeft();
                int systemWindowInsetTop = windowInsets.getSystemWindowInsetTop();
                int systemWindowInsetRight = windowInsets.getSystemWindowInsetRight();
                int systemWindowInsetBottom = windowInsets.getSystemWindowInsetBottom();
                // Keyboard height comes from the IME inset on API 30 and later; on earlier
                // versions it is the part of the bottom system inset above the stable bottom
                // inset, so 900 minus a stable 120 gives 780.
                int keyboard = Build.VERSION.SDK_INT >= 30 ? windowInsets.getInsets(WindowInsets.Type.ime()).bottom : Math.max(0, systemWindowInsetBottom - windowInsets.getStableInsetBottom());
                // Taking the keyboard out leaves only the bar area at the bottom (900 - 780 =
                // 120), and max(0, …) keeps the result from going negative.
                int bottomInset = Math.max(0, systemWindowInsetBottom - keyboard);
                if (Build.VERSION.SDK_INT >= 28 && windowInsets.getDisplayCutout() != null) {
                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                    systemWindowInsetLeft = Math.max(systemWindowInsetLeft, displayCutout.getSafeInsetLeft());
                    systemWindowInsetTop = Math.max(systemWindowInsetTop, displayCutout.getSafeInsetTop());
                    systemWindowInsetRight = Math.max(systemWindowInsetRight, displayCutout.getSafeInsetRight());
                    bottomInset = Math.max(bottomInset, displayCutout.getSafeInsetBottom());
                }
                // On tablets the view itself is padded and all five safe values are zero; on other
                // forms the view is unpadded and the insets go to the bridge instead.
                if (equals) {
                    view.setPadding(systemWindowInsetLeft, systemWindowInsetTop, systemWindowInsetRight, bottomInset + keyboard);
                } else {
                    view.setPadding(0, 0, 0, 0);
                }
                float density = mainActivity.getResources().getDisplayMetrics().density;
                // Pixels become dp by dividing by density and rounding, so 72px at density 2.75
                // gives 26.
                mainActivity.safeTop = equals ? 0 : Math.round(systemWindowInsetTop / density);
                mainActivity.safeBottom = equals ? 0 : Math.round(bottomInset / density);
                mainActivity.safeLeft = equals ? 0 : Math.round(systemWindowInsetLeft / density);
                mainActivity.safeRight = equals ? 0 : Math.round(systemWindowInsetRight / density);
                mainActivity.safeKeyboard = equals ? 0 : Math.round(keyboard / density);
                Bridge bridge = mainActivity.bridge;
                if (bridge != null) {
                    bridge.emit(mainActivity.insets(), "insets");
                    break;
                }
                break;
        }
        return windowInsets;
    }
}
