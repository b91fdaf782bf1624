package app.dalnevia.sports;

import org.json.JSONArray;

/**
 * The answer to a "live" upload of the first taken events of the trail: taken off the trail when
 * the server took them (2xx) or refused them for good (400, 413); kept and sent again in five
 * minutes otherwise.
 */
public final class TelemetryRunnable implements Runnable {
    public final JSONArray trail;
    public final int status;
    public final int taken;
    public final int kind;

    public TelemetryRunnable(JSONArray trail, int status, int taken, int kind) {
        this.trail = trail;
        this.status = status;
        this.taken = taken;
        this.kind = kind;
    }

    @Override
    public final void run() {
        boolean gone = status / 100 == 2 || status == 400 || status == 413;
        synchronized (Telemetry.class) {
            Telemetry.sending = false;
            if (gone && taken > 0) {
                // Events added while the upload was on its way stay, behind the ones it carried.
                JSONArray left = new JSONArray();
                for (int i = taken; i < Telemetry.trail.length(); i++) left.put(Telemetry.trail.opt(i));
                Telemetry.trail = left;
                Telemetry.dirty = true;
            }
        }
        Telemetry.send(gone ? 0L : 300_000L);
    }
}
