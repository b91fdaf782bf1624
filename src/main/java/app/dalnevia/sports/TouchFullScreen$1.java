package app.dalnevia.sports;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

/**
 * Watches the device's tilt after the full screen button forced an orientation. Once the device
 * is held the forced way, the lock is lifted (back to the user's sensor orientation) so turning
 * it later turns the screen again.
 */
public final class TouchFullScreen$1 extends OrientationEventListener {
    public final /* synthetic */ TouchFullScreen this$0;
    public final /* synthetic */ Activity val$activity;

    public TouchFullScreen$1(TouchFullScreen touch, Activity activity) {
        super(activity);
        this.this$0 = touch;
        this.val$activity = activity;
    }

    @Override
    public final void onOrientationChanged(int degrees) {
        if (degrees == ORIENTATION_UNKNOWN) return;
        TouchFullScreen touch = this$0;
        // 90 and 270 are the device on its side, 0 and 180 upright; 30 degrees of slack each way.
        boolean sideways = Math.abs(degrees - 90) <= 30 || Math.abs(degrees - 270) <= 30;
        boolean upright = degrees <= 30 || degrees >= 330 || Math.abs(degrees - 180) <= 30;
        if ((touch.forced == 1 && sideways) || (touch.forced == 2 && upright)) {
            touch.forced = 0;
            val$activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            disable();
        }
    }
}
