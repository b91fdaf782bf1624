/*
 * Holds one of two jobs, picked by $r8$classId and run later as a Runnable. Case 0 saves a home
 * JSON body together with a hash computed from that same body and a build time. The default case
 * folds a reported telemetry payload back into Telemetry's shared static state: it reworks counts,
 * errors, times, crashes, failures and the diagnostic lists against the payload's matching fields.
 * It then clears the dirty flag and commits the report markers to preferences.
 */
package app.dalnevia.sports;

import java.util.Iterator;

import org.json.JSONObject;

public final /* synthetic */ class Catalog$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ JSONObject f$0;

    public /* synthetic */ Catalog$$ExternalSyntheticLambda0(long j, JSONObject jSONObject) {
        // The argument order alone picks the branch: (long, JSONObject) selects the default
        // telemetry branch, and (JSONObject, long) selects case 0.
        this.$r8$classId = 1;
        this.f$1 = j;
        this.f$0 = jSONObject;
    }

    public /* synthetic */ Catalog$$ExternalSyntheticLambda0(JSONObject jSONObject, long j) {
        this.$r8$classId = 0;
        this.f$0 = jSONObject;
        this.f$1 = j;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                long built = this.f$1;
                JSONObject body = this.f$0;
                // The hash is taken from the same body object passed alongside it, so the saved
                // hash always describes the saved body.
                Catalog.saveHome(body, Catalog.homeHash(body), built, true);
                return;
            default:
                long reported = this.f$1;
                JSONObject payload = this.f$0;

                Telemetry.counts = Telemetry.minus(Telemetry.counts, payload.optJSONObject("counts"));
                Telemetry.errors = Telemetry.minus(Telemetry.errors, payload.optJSONObject("errors"));

                // The payload may have no "times" object, in which case every scope below is
                // passed to Telemetry.minus with a null old value.
                JSONObject oldStats2 = payload.optJSONObject("times");
                JSONObject merged = new JSONObject();
                Iterator<String> sit = Telemetry.times.keys();
                while (sit.hasNext()) {
                    String scope = sit.next();
                    JSONObject cur = Telemetry.times.optJSONObject(scope);
                    JSONObject old2 = oldStats2 == null ? null : oldStats2.optJSONObject(scope);
                    // Telemetry.times is replaced by merged at the end, so a scope whose current
                    // value is not a JSONObject is dropped, not kept.
                    if (cur == null) continue;
                    JSONObject stat = Telemetry.minus(cur, old2);
                    // A scope whose resulting "n" is zero or negative is also dropped from the new
                    // times.
                    if (stat.optLong("n") <= 0) continue;
                    // When an old entry existed, maxMs is overwritten with the current maxMs
                    // rather than whatever Telemetry.minus produced for it.
                    if (old2 != null) Qr.put(stat, "maxMs", cur.optLong("maxMs"));
                    Qr.put(merged, scope, stat);
                }
                Telemetry.times = merged;

                Telemetry.crashes = Telemetry.newer(Telemetry.crashes, payload.optJSONArray("crashes"));
                Telemetry.failures = Telemetry.newer(Telemetry.failures, payload.optJSONArray("failures"));
                Telemetry.diagnosticEvents = Telemetry.diagnosticUnsent(
                        Telemetry.diagnosticEvents, payload.optJSONArray("diagnosticEvents"));
                Telemetry.updateFailures = Telemetry.diagnosticUnsent(
                        Telemetry.updateFailures, payload.optJSONArray("updateFailures"));
                // The dirty flag is cleared before the preferences are written: "sent" takes the
                // reported time, "since" takes the payload's "to" value (0 if absent), and both
                // build keys take 38.
                Telemetry.dirty = false;
                Telemetry.editAll().putInt("aggregateOriginBuild", 38)
                        .putLong("sent", reported).putLong("since", payload.optLong("to"))
                        .putInt("fromBuild", 38).commit();
                return;
        }
    }
}
