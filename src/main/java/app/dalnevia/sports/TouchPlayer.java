package app.dalnevia.sports;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Touch gestures over the full-screen player on phones and tablets. A touch that starts on one
 * of the controls (the control row, the panel, the exit button) is theirs and passes through;
 * any other touch is taken here: a tap goes to the host, and so does a double tap when the host
 * wants them (the single tap then waits until it can't be the first of two).
 */
public final class TouchPlayer {

    /** What the player screen does with the gestures. */
    public interface Host {
        void tap(float x, float y);

        /** True if the double tap did something. */
        boolean doubleTap(float x, float y);

        /** Whether double taps mean anything; if not, taps act at once. */
        boolean doubleTaps();
    }

    public final GestureDetector gestures;
    /** Views whose touches are left to them; entries may be null. */
    public View[] controls = new View[0];
    /** True while the current touch started on a visible control. */
    public boolean theirs;

    public TouchPlayer(Activity activity, FrameLayout root, Host host) {
        this.gestures = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override public boolean onSingleTapUp(MotionEvent e) {
                if (host.doubleTaps()) return false;
                host.tap(e.getX(), e.getY());
                return true;
            }

            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!host.doubleTaps()) return false;
                host.tap(e.getX(), e.getY());
                return true;
            }

            @Override public boolean onDoubleTap(MotionEvent e) {
                return host.doubleTaps() && host.doubleTap(e.getX(), e.getY());
            }
        });
    }

    /** Returns true when the event was used here and the views below must not get it. */
    public final boolean handle(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            theirs = onControl(event.getRawX(), event.getRawY());
        }
        if (theirs) return false;
        gestures.onTouchEvent(event);
        return true;
    }

    public final boolean onControl(float x, float y) {
        int[] at = new int[2];
        for (View control : controls) {
            if (control == null || !control.isShown()) continue;
            control.getLocationOnScreen(at);
            if (x >= at[0] && x < at[0] + control.getWidth() && y >= at[1] && y < at[1] + control.getHeight()) return true;
        }
        return false;
    }
}
