/*
 * Saves the user's acceptance of the legal notice when its accept button is clicked. A true
 * "accepted" flag goes into private preferences while the Http class lock is held. On success the
 * dialog is dismissed and the follow-up action runs; on failure an error message is shown inside
 * the dialog and the scroll view is moved to its bottom.
 */
package app.dalnevia.sports;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

public final class AcceptClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final TextView errorView;
    public final ScrollView scrollView;
    public final AlertDialog dialog;
    public final Runnable onAccepted;

    public AcceptClickListener(MainActivity mainActivity, TextView textView, ScrollView scrollView, AlertDialog alertDialog, Runnable onAccepted) {
        this.activity = mainActivity;
        this.errorView = textView;
        this.scrollView = scrollView;
        this.dialog = alertDialog;
        this.onAccepted = onAccepted;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        boolean saved;
        // Locking on Http.class makes this write wait for, and block, any other code that
        // synchronizes on that same class object.
        synchronized (Http.class) {
            SharedPreferences preferences = this.activity.getSharedPreferences("dalnevia_legal_notice", Context.MODE_PRIVATE);
            // commit writes synchronously and returns false if the value did not reach storage, so
            // the result decides which branch runs below.
            saved = preferences.edit().putBoolean("accepted", true).commit();
            if (!saved) {
                // After a failed commit the key is removed again, so the in-memory preferences do
                // not go on reporting an acceptance that was never stored.
                preferences.edit().remove("accepted").commit();
            }
        }
        if (saved) {
            // Dismissing first lets the dialog's dismiss listeners detach their layout hooks
            // before onAccepted starts whatever comes next.
            this.dialog.dismiss();
            this.onAccepted.run();
            return;
        }
        // The dialog stays open on failure, so the user can press accept again and retry the same
        // save path.
        this.errorView.setText("Your choice couldn\u2019t be saved. Please try again.");
        this.errorView.setVisibility(View.VISIBLE);
        this.scrollView.fullScroll(View.FOCUS_DOWN);
    }
}
