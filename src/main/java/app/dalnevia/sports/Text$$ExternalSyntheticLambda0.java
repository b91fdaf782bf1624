package app.dalnevia.sports;

// Runnables chosen by $r8$classId; 2 is a verifier probe's timeout (Verifier.QuickBatch).
public final class Text$$ExternalSyntheticLambda0 implements Runnable {
    public final int $r8$classId;
    public final Object f$0;

    public Text$$ExternalSyntheticLambda0(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override
    public final void run() {
        // 2: a verifier probe's time is up, so it is called off and stopped.
        if (this.$r8$classId == 2) ((Verifier.SharedProbe) this.f$0).cancel();
    }
}
