package app.dalnevia.sports;

/** Runnable on the activity; kind 6 builds the page (MainActivity.createWeb). */
public final /* synthetic */ class Bridge$$ExternalSyntheticLambda23 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ Bridge$$ExternalSyntheticLambda23(MainActivity activity, int classId) {
        this.f$0 = activity;
        this.$r8$classId = classId;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 6:
                f$0.createWeb();
                return;
            default:
                throw new IllegalArgumentException("kind " + $r8$classId);
        }
    }
}
