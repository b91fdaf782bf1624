/*
 * Undoes the resize wiring when the notice dialog closes. It removes the shared layout listener
 * from the root view and the dialog content view, and it cancels any resizer run still waiting in
 * the root view's queue, so nothing keeps resizing a dialog that is gone.
 */
package app.dalnevia.sports;

import android.content.DialogInterface;
import android.view.View;

public final class DismissCleanupListener implements DialogInterface.OnDismissListener {
    public final View rootView;
    public final LayoutChangeListener layoutListener;
    public final View contentView;
    public final DialogResizer resizer;

    public DismissCleanupListener(View rootView, LayoutChangeListener layoutChangeListener, View contentView, DialogResizer dialogResizer) {
        this.rootView = rootView;
        this.layoutListener = layoutChangeListener;
        this.contentView = contentView;
        this.resizer = dialogResizer;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        View view = this.rootView;
        LayoutChangeListener layoutChangeListener = this.layoutListener;
        View contentView = this.contentView;
        DialogResizer dialogResizer = this.resizer;
        view.removeOnLayoutChangeListener(layoutChangeListener);
        contentView.removeOnLayoutChangeListener(layoutChangeListener);
        // Only a run posted with this same Runnable instance is cancelled, which is why the
        // resizer object is kept here and not created again.
        view.removeCallbacks(dialogResizer);
    }
}
