/*
 * Runs the sync steps posted to Sync's handler thread, chosen by kind: a scheduled pass (0, the
 * task kick posts), an immediate pass (1), starting or stopping local network discovery to match
 * inView (2), and the first start (any other kind, posted once by lifted). The first start is what
 * sets sync.core and sync.lan, so kinds 0 and 2 return early while those are null. It also settles
 * a household made alone and, if still unlinked, asks sister apps that changed since last time for
 * theirs.
 */
package app.dalnevia.sports;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.SystemClock;

import androidx.media3.exoplayer.drm.FrameworkMediaDrm$$ExternalSyntheticLambda1;

import org.json.JSONObject;

/** The steps Sync runs on its background thread, picked by kind. */
public final class SyncTask implements Runnable {

    public final int kind;

    public final Sync sync;

    public SyncTask(Sync sync, int kind) {
        this.kind = kind;
        this.sync = sync;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
    // a scheduled pass
    if (!Control.flag("sync") || sync.core == null) return;
    // readKept refreshes linked first, so a device that left since the last pass skips sending.
    sync.readKept();
    if (!sync.linked) return;
    sync.takeGone();
    // Set just before the pass, so kick's 20-second breather counts from its start: a kick 5 s
    // later waits 15 s.
    sync.ranAt = SystemClock.uptimeMillis();
    sync.run();
            }
            break;
            case 1: {
    sync.run();
            }
            break;
            case 2: {
    if (sync.lan == null) return;
    boolean inView = sync.inView;
    SyncLan lan = sync.lan;
    if (inView) lan.start(); else lan.stop();
            }
            break;
            default: {
    // first start of the sync thread
    sync.readKept();
    SyncCore core = new SyncCore(sync.state(),
            new SyncApi(new FrameworkMediaDrm$$ExternalSyntheticLambda1(28)),
            new SyncPrefs(new SyncListener(sync, 1)), new SyncStore(sync));
    sync.form = Http.of(sync.app);
    core.form = sync.form;
    // core is published only after form is set, so other threads reading sync.core see it ready.
    sync.core = core;
    // Sends ids held in goneEarly while core was null; unlinked, the list is cleared without
    // sending.
    sync.takeGone();
    sync.lan = new SyncLan(sync.app, sync);
    if (sync.inView) sync.lan.start();
    if (!sync.linked) {
        // A failure here is ignored, so the sister check below still runs.
        try { sync.settleAlone(); } catch (Exception ignored) { }
    }
    if (!sync.linked) {
        // a sister app that was installed or updated since last time may already be in a
        // household; ask it for that one
        Context app = sync.app;
        SyncStore store = sync.state();
        SyncState.Household household = null;
        JSONObject sisters = null;
        try {
            JSONObject keep = store.keep();
            sisters = keep.optJSONObject("sisters");
            if (sisters == null) sisters = new JSONObject();
            String[][] apps = SisterLink.APPS;
            boolean changed = false;
            for (int i = 0; i < 3; i++) {
                String[] sister = apps[i];
                if (sister[0].equals(app.getPackageName())) continue;
                long lastUpdateTime;
                try {
                    PackageInfo packageInfo = app.getPackageManager().getPackageInfo(sister[0], 0);
                    lastUpdateTime = packageInfo.lastUpdateTime;
                } catch (PackageManager.NameNotFoundException notInstalled) {
                    continue;
                }
                // Skips a sister whose update time matches the one stored; a sister never seen
                // reads 0, so each install or update is asked once.
                if (sisters.optLong(sister[0]) == lastUpdateTime) continue;
                sisters.put(sister[0], lastUpdateTime);
                // Only the first household found is taken; later sisters still get their times
                // recorded.
                if (household == null) {
                    BaseBundle bundle = SisterLink.ask(app, sister[0], "household", null, null);
                    String json = bundle == null ? null : bundle.getString("json");
                    if (json != null) household = SyncState.Household.of(new JSONObject(json));
                }
                changed = true;
            }
            // An exception anywhere skips this save, so the same sisters are asked again next
            // start. When a household was found, the times are saved only after it is.
            if (changed && household == null)
                synchronized (store) { store.keep(store.keep().put("sisters", sisters)); }
        } catch (Exception ignored) { }
        if (household != null) {
            try {
                SyncCore current = sync.core;
                // The current state is forgotten before the sister's household is saved, and the
                // times are saved last, so a failure before that asks again next start.
                current.forget();
                current.state.save(household);
                Telemetry.count("sync.link.sister");
                sync.readKept();
                sync.kick(8_000L);
                synchronized (store) { store.keep(store.keep().put("sisters", sisters)); }
            } catch (Exception ignored) { }
        }
    }
            }
            break;
        }
    }

}
