/*
 * Makes the back key on the notice dialog close the whole app and not just the dialog. Back key
 * events are consumed on both press and release, and the app only exits on release.
 */
package app.dalnevia.sports;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class ExitOnBackListener implements DialogInterface.OnKeyListener {
    public final MainActivity activity;

    public ExitOnBackListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnKeyListener
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        MainActivity mainActivity = this.activity;
        // 4 is KeyEvent.KEYCODE_BACK; any other key returns false and keeps the dialog's default
        // handling.
        if (keyCode != 4) {
            return false;
        }
        // 1 is ACTION_UP; the press still returns true below, so the dialog never runs its own
        // back handling and is not simply cancelled.
        if (keyEvent.getAction() == 1) {
            StartupSound active = StartupSound.active;
            if (active != null) {
                // Any StartupSound still held in the static active field is closed before the
                // activity is torn down.
                active.close(0L, "exit");
            }
            mainActivity.finishAndRemoveTask();
            if (!mainActivity.isFinishing()) {
                // finishAffinity is the fallback for when finishAndRemoveTask left the activity in
                // a state that is not finishing.
                mainActivity.finishAffinity();
            }
        }
        return true;
    }
}
