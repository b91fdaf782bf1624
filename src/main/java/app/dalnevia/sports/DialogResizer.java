/*
 * Fits the notice dialog to the part of the window that is visible right now. It measures the root
 * view's visible display frame, works out a dialog width and a height for the scrolling section in
 * density-scaled pixels, and writes them only when they differ from the current values. Because it
 * is run again from layout callbacks, that check stops each resize from setting off yet another
 * layout pass.
 */
package app.dalnevia.sports;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public final class DialogResizer implements Runnable {
    public final AlertDialog dialog;
    public final MainActivity activity;
    public final View rootView;
    public final float density;
    public final View contentView;
    public final ScrollView scrollView;

    public DialogResizer(AlertDialog alertDialog, MainActivity mainActivity, View rootView, float density, View contentView, ScrollView scrollView) {
        this.dialog = alertDialog;
        this.activity = mainActivity;
        this.rootView = rootView;
        this.density = density;
        this.contentView = contentView;
        this.scrollView = scrollView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AlertDialog alertDialog = this.dialog;
        MainActivity mainActivity = this.activity;
        View view = this.rootView;
        float density = this.density;
        View contentView = this.contentView;
        ScrollView scrollView = this.scrollView;
        // It may still run from a posted callback or a layout listener after the dialog has
        // closed, so a closed dialog or a finishing activity ends it at once.
        if (!alertDialog.isShowing() || mainActivity.isFinishing()) {
            return;
        }
        Rect rect = new Rect();
        view.getWindowVisibleDisplayFrame(rect);
        // The visible frame leaves out areas such as system bars or an on-screen keyboard, and
        // taking the smaller of it and the view's own size keeps the dialog inside both.
        int visibleWidth = Math.min(view.getWidth(), rect.width());
        int visibleHeight = Math.min(view.getHeight(), rect.height());
        // Before the root view has been laid out its size is zero, and there is nothing yet to
        // size against.
        if (visibleWidth <= 0 || visibleHeight <= 0) {
            return;
        }
        int margin = Math.round(24.0f * density);
        // Example with density 2.0: the margin is 48 px, so a 1080 px frame gives min(1520, 1032)
        // = 1032, while a 2400 px frame is capped at 1520 (760 dp); the floor of 1 keeps the width
        // positive on tiny frames.
        int dialogWidth = Math.min(Math.round(760.0f * density), Math.max(1, visibleWidth - margin));
        // Height of everything in the dialog except the scrolling part
        int chromeHeight = contentView.getHeight() - scrollView.getHeight();
        if (chromeHeight <= 0) {
            // Before the dialog has been measured the difference can be zero or negative, so 160
            // dp of fixed content is assumed instead.
            chromeHeight = Math.round(density * 160.0f);
        }
        // Example with density 2.0, a visible height of 1800 and 400 px of chrome: min(990, 1800 -
        // 400 - 48 = 1352) = 990, so the scroll area gets at most 55% of the visible height.
        int scrollHeight = Math.max(1, Math.min(Math.round(visibleHeight * 0.55f), (visibleHeight - chromeHeight) - margin));
        ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
        if (layoutParams.height != scrollHeight) {
            layoutParams.height = scrollHeight;
            scrollView.setLayoutParams(layoutParams);
        }
        if (alertDialog.getWindow().getAttributes().width != dialogWidth) {
            // -2 is WRAP_CONTENT, so only the width is forced and the height follows the content.
            alertDialog.getWindow().setLayout(dialogWidth, -2);
        }
    }
}
