package app.dalnevia.sports;

import android.os.SystemClock;

/** Runs on the stage's GL thread: kind 1 starts the launch (the lift) now. */
public final /* synthetic */ class LaunchScene$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ LaunchScene f$0;
    public final /* synthetic */ int $r8$classId;

    public /* synthetic */ LaunchScene$$ExternalSyntheticLambda0(LaunchScene scene, int classId) {
        this.f$0 = scene;
        this.$r8$classId = classId;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 1:
                if (f$0 != null && f$0.liftAt == 0) f$0.liftAt = SystemClock.uptimeMillis();
                return;
            default:
                throw new IllegalArgumentException("kind " + $r8$classId);
        }
    }
}
