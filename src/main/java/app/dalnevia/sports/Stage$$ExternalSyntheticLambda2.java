package app.dalnevia.sports;

/** Runs on the stage's GL thread: kind 0 wakes it (the lift), 2 releases it. */
public final /* synthetic */ class Stage$$ExternalSyntheticLambda2 implements Runnable {
    public final /* synthetic */ Stage f$0;
    public final /* synthetic */ int $r8$classId;

    public /* synthetic */ Stage$$ExternalSyntheticLambda2(Stage stage, int classId) {
        this.f$0 = stage;
        this.$r8$classId = classId;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                f$0.ready();
                return;
            case 2:
                f$0.release();
                return;
            default:
                throw new IllegalArgumentException("kind " + $r8$classId);
        }
    }
}
