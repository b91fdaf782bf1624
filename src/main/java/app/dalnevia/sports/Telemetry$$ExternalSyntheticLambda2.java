package app.dalnevia.sports;

import org.json.JSONObject;

/**
 * Adds an event to the live trail: kind 1 goes with the next upload (control taken, play started),
 * kind 3 is sent at once (a viewer left without any stream).
 */
public final /* synthetic */ class Telemetry$$ExternalSyntheticLambda2 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ JSONObject f$0;

    public /* synthetic */ Telemetry$$ExternalSyntheticLambda2(JSONObject event, int classId) {
        this.$r8$classId = classId;
        this.f$0 = event;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Telemetry.live(this.f$0, this.$r8$classId == 3);
    }
}
