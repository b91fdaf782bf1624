package app.dalnevia.sports;

import android.view.Choreographer;

/**
 * One step in a chain of Choreographer frame callbacks: runs the work after
 * the given number of frames.
 */
final class FrameRepeat implements android.view.Choreographer.FrameCallback {
    private final MainActivity activity;
    private final int framesLeft;
    private final Runnable runnable;

    FrameRepeat(MainActivity activity, int framesLeft, Runnable runnable) {
        this.activity = activity;
        this.framesLeft = framesLeft;
        this.runnable = runnable;
    }

    @Override public void doFrame(long frameTimeNanos) {
        // With framesLeft 2 the work runs one frame later than the frame it was first posted for.
        // With 1 or less it runs in that first frame.
        if (framesLeft <= 1) runnable.run();
        else Choreographer.getInstance().postFrameCallback(
                new FrameRepeat(activity, framesLeft - 1, runnable));
    }
}
