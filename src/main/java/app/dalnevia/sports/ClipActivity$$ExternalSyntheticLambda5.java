/*
 * Runnable for the clip screen that acts on the activity in f$0, with $r8$classId choosing the
 * action: 0 closes the activity, and any other value hides the on-screen controls through hideOsd.
 */
package app.dalnevia.sports;

public final /* synthetic */ class ClipActivity$$ExternalSyntheticLambda5 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ ClipActivity f$0;

    public /* synthetic */ ClipActivity$$ExternalSyntheticLambda5(ClipActivity clipActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = clipActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ClipActivity clipActivity = this.f$0;
        switch (this.$r8$classId) {
            case 0:
                clipActivity.finish();
                return;
            default:
                int i = ClipActivity.$r8$clinit;
                clipActivity.hideOsd();
                return;
        }
    }
}
