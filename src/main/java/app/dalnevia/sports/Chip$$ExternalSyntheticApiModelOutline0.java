/*
 * Static helpers that each make one newer platform call: turning off seamless resize on a
 * picture-in-picture params builder, and applying a surface transaction when the view next draws.
 */
package app.dalnevia.sports;

import android.app.PictureInPictureParams;
import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;

public abstract class Chip$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void disableSeamlessResize(PictureInPictureParams.Builder builder) {
        builder.setSeamlessResizeEnabled(false);
    }

    public static /* synthetic */ void applySurfaceTransaction(AttachedSurfaceControl view, SurfaceControl.Transaction transaction) {
        view.applyTransactionOnDraw(transaction);
    }
}
