package app.dalnevia.sports;

import android.view.Surface;

/** Runs on the stage's GL thread: attaches the app's surface (buffer and screen sizes). */
public final /* synthetic */ class Stage$$ExternalSyntheticLambda5 implements Runnable {
    public final /* synthetic */ Stage f$0;
    public final /* synthetic */ int f$1, f$2, f$3, f$4;
    public final /* synthetic */ Surface f$5;

    public /* synthetic */ Stage$$ExternalSyntheticLambda5(Stage stage, int bufW, int bufH, int screenW,
            int screenH, Surface surface) {
        this.f$0 = stage;
        this.f$1 = bufW;
        this.f$2 = bufH;
        this.f$3 = screenW;
        this.f$4 = screenH;
        this.f$5 = surface;
    }

    @Override
    public final void run() {
        f$0.attach(f$1, f$2, f$3, f$4, f$5);
    }
}
