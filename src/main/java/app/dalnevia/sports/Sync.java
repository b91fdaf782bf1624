package app.dalnevia.sports;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Sports app's side of household sync. Requests from the page come in through {@link #call},
 * work that touches the sync store runs in order on one background thread, and changes are
 * pushed back out through the page.
 *
 * One Sync is shared by the whole process.
 */
public final class Sync {

    /**
     * Set only inside get, under the class lock, so the whole process shares one Sync.
     */
    public static Sync instance;

    public final Context app;

    // Written on the background thread and read from others. Each is a small number, a flag
    // or a finished string, so a reader seeing a value from a moment ago is fine.
    public volatile Handler handler;
    public volatile SyncCore core;
    public volatile SyncLan lan;
    /**
     * Written only inside the synchronized block in lifted, so it is not volatile.
     */
    public HandlerThread thread;
    /**
     * Created lazily and read only through the synchronized state().
     */
    public SyncStore state;

    public volatile PageListener page;
    public volatile boolean up;
    public volatile String pendingLink;

    public volatile boolean passing;
    public volatile boolean linked;
    public volatile boolean inView;
    public volatile String failure = "";
    public volatile long lastSync;
    public volatile long lastUptime = -1L;
    public volatile int devices;
    public volatile String name = "";
    public volatile String form = "";
    public volatile boolean shareKeys;
    public volatile boolean removed;
    public volatile String lanId = "";
    public volatile String tag = "";
    public volatile boolean kept;
    /**
     * Makes the linked telemetry go out once per process, on the first successful linked pass.
     */
    public boolean counted;

    /**
     * Guarded by its own monitor. It holds removals recorded before the sync thread and core
     * exist, until takeGone sends them.
     */
    public final ArrayList<String> goneEarly = new ArrayList<>();

    /**
     * Uptime millis at which the last scheduled pass started. kick keeps the next pass at least 20
     * seconds after it.
     */
    public long ranAt;
    /**
     * One shared runnable, so removeCallbacks in kick drops any earlier pending pass and at most
     * one scheduled pass is waiting.
     */
    public final SyncTask pass = new SyncTask(this, 0);

    public Sync(Context app) {
        this.app = app;
        // From here on, removals recorded by Prefs reach this Sync through SyncListener kind 0.
        Prefs.goneTo = new SyncListener(this, 0);
    }

    /**
     * Keeps the application context, so the process-wide instance holds no activity.
     */
    public static synchronized Sync get(ContextWrapper context) {
        if (instance == null) instance = new Sync(context.getApplicationContext());
        return instance;
    }

    /** One call from the page. Anything touching the store is handed to the background thread. */
    public final Object call(String name, JSONObject body) throws Exception {
        switch (name) {
            case "syncStatus": {
                JSONObject answer = status();
                // The answer is built before the mark is cleared, so this reply still shows
                // removed. A "peek" read leaves the mark for a later read; any other read clears
                // it in memory and in the store.
                if (removed && !body.optBoolean("peek")) {
                    removed = false;
                    SyncStore store = state();
                    synchronized (store) {
                        JSONObject keep = store.keep();
                        keep.remove("removed");
                        store.keep(keep);
                    }
                }
                return answer;
            }
            case "syncDevices": return onThread(new SyncRequestCall(this, 4));
            case "syncNearby": {
                // lan is null until the sync thread's first start has built it.
                if (lan == null) return SyncApi.fields("devices", new JSONArray());
                SyncLan found = lan;
                JSONArray list = new JSONArray();
                String mine = found.host.tag;
                // Iterates over a copy of the peers, not the live map.
                for (SyncLan.Peer peer : new ArrayList<>(found.nearby.values())) {
                    list.put(SyncApi.fields("id", peer.id, "name", peer.name,
                            "form", peer.form, "linked", peer.linked,
                            "same", !mine.isEmpty() && mine.equals(peer.tag)));
                }
                return SyncApi.fields("devices", list);
            }
            case "syncPairStart": return onThread(new SyncCommand(this, body, 0));
            case "syncPairAnswer": {
                SyncLan found = lan;
                // Before the sync thread's first start there is no pairing to answer.
                if (found == null) return Boolean.TRUE;
                String session = body.optString("session");
                boolean yes = body.optBoolean("yes");
                // A session equal to askingSession is this device's own outgoing ask, and the
                // answer confirms or cancels it. Otherwise it answers an incoming request.
                if (session.equals(found.askingSession)) {
                    if (yes) found.sure = true; else found.cancelled = true;
                    return Boolean.TRUE;
                }
                synchronized (found) {
                    // A stale session, or one already answered, is still acknowledged with TRUE.
                    if (!session.equals(found.session) || !"waiting".equals(found.state)) return Boolean.TRUE;
                    found.state = yes ? "deciding" : "no";
                    if (!yes) {
                        found.pair = null;
                        return Boolean.TRUE;
                    }
                }
                // The state is moved to "deciding" under the lock first, so a second answer is
                // ignored. Sealing the invite is posted to the sync thread rather than done on the
                // caller's thread.
                found.say(session, "confirmer", "linking", found.peerName, null, null);
                found.host.post(new SyncUiTask(found, session, 14));
                return Boolean.TRUE;
            }
            case "syncPairCancel": {
                SyncLan found = lan;
                if (found == null) return Boolean.TRUE;
                String session = body.optString("session");
                // Cancels both ways: an outgoing ask with this session, and an incoming one.
                if (session.equals(found.askingSession)) {
                    found.cancelled = true;
                }
                synchronized (found) {
                    if (session.equals(found.session)) { found.state = "no"; found.pair = null; }
                }
                return Boolean.TRUE;
            }
            case "syncCodeStart": return onThread(new SyncCommand(this, body, 5));
            case "syncCodeStop": return onThread(new SyncRequestCall(this, 1));
            case "syncJoin": return onThread(new SyncCommand(this, body, 1));
            case "syncUnlink": return onThread(new SyncRequestCall(this, 2));
            case "syncDeleteHousehold": return onThread(new SyncRequestCall(this, 3));
            case "syncRemoveDevice": return onThread(new SyncCommand(this, body, 2));
            case "syncSetShareKeys": return onThread(new SyncCommand(this, body, 3));
            case "syncRename": return onThread(new SyncCommand(this, body, 4));
            case "syncAsked": {
                // records a suggestion the user answered so it isn't shown again
                String id = body.optString("id");
                // An empty id records nothing.
                if (!id.isEmpty()) {
                    SyncStore store = state();
                    synchronized (store) {
                        JSONObject keep = store.keep();
                        JSONArray list = keep.optJSONArray("asked");
                        if (list == null) list = new JSONArray();
                        // Ids are appended without a duplicate check, so an id answered twice is
                        // stored twice.
                        list.put(id);
                        store.keep(keep.put("asked", list));
                    }
                }
                return Boolean.TRUE;
            }
            case "syncNow": return onThread(new SyncRequestCall(this, 0));
            default: throw new IllegalArgumentException("Unknown request.");
        }
    }

    /** Brings the sync thread up once, hands over a link that arrived before it, and asks for a
     *  pass shortly after. */
    public final void lifted() {
        // With the flag off nothing starts, and a held link stays held.
        if (!Control.flag("sync")) return;
        synchronized (this) {
            // up is set only once, so the sync thread is started only once per process.
            if (!up) {
                up = true;
                thread = new HandlerThread("dalnevia-sync", 9);
                thread.start();
                handler = new Handler(thread.getLooper());
                // Kind 3 falls through to SyncTask's default case, the first-start work.
                handler.post(new SyncTask(this, 3));
            }
        }
        // A link that arrived before the thread was up goes to the page now. Only the latest one
        // was kept.
        String held = pendingLink;
        if (held != null) {
            pendingLink = null;
            event("syncIncoming", SyncApi.fields("link", held));
        }
        // The first pass is asked for 8 seconds out.
        kick(8_000L);
    }

    /** Asks for a pass soon, but no sooner than 20 seconds after the last one started. */
    public final void kick(long soon) {
        Handler on = handler;
        if (on == null || !Control.flag("sync")) return;
        long now = SystemClock.uptimeMillis();
        long wait = soon;
        // The wait is the larger of soon and the time left in the 20 second gap. Example: ranAt
        // 100000, now 110000, soon 8000 gives breather 10000, so the wait is 10000.
        long breather = ranAt + 20_000L - now;
        if (breather > wait) wait = breather;
        // A later kick replaces the pending pass, even one due sooner.
        on.removeCallbacks(pass);
        on.postDelayed(pass, wait);
    }

    /** Passes an dalnevia-link intent to the page, or holds it until the sync thread is up. */
    public final void incoming(Intent intent) {
        Uri link = intent == null ? null : intent.getData();
        // Only ACTION_VIEW intents with an dalnevia-link scheme are taken.
        if (link == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        if (!"dalnevia-link".equals(link.getScheme())) return;
        String text = link.toString();
        // Before the thread is up, a newer link overwrites an older held one.
        if (!up) { pendingLink = text; return; }
        event("syncIncoming", SyncApi.fields("link", text));
    }

    public final void event(String name, JSONObject body) {
        PageListener page = this.page;
        if (page != null) page.accept(name, body);
    }

    /** Tells the sister apps this household was left, then refreshes the state. */
    public final void left(String householdId) {
        Context app = this.app;
        String[][] apps = SisterLink.APPS;
        // Only the first three entries of SisterLink.APPS are used, and this app's own package is
        // skipped.
        for (int i = 0; i < 3; i++) {
            String[] sister = apps[i];
            if (!sister[0].equals(app.getPackageName())) {
                SisterLink.ask(app, sister[0], "unlink", householdId, null);
            }
        }
        // The old failure is cleared, so the page doesn't show an error from before leaving.
        readKept();
        failure = "";
        event("syncState", status());
    }

    /** Hands the household to the sister apps and clears the "removed" mark. */
    public final void linkedNow() {
        readKept();
        SyncState.Household house = state().household();
        if (house != null) {
            Context app = this.app;
            try {
                Bundle bundle = new Bundle();
                bundle.putString("json", house.json().toString());
                String[][] apps = SisterLink.APPS;
                for (int i = 0; i < 3; i++) {
                    String[] sister = apps[i];
                    if (!sister[0].equals(app.getPackageName())) {
                        SisterLink.ask(app, sister[0], "adopt", null, bundle);
                    }
                }
            } catch (JSONException ignored) { }
        }
        // A JSONException while telling the sister apps skips all of them, but the removed mark
        // below is still cleared.
        try {
            SyncStore store = state();
            synchronized (store) {
                JSONObject keep = store.keep();
                keep.remove("removed");
                store.keep(keep);
            }
        } catch (Exception ignored) { }
        // The mark is cleared in memory even if the store write failed.
        removed = false;
    }

    /** Reads the synced state from the store into plain fields. */
    public final void readKept() {
        SyncStore store = state();
        SyncState.Household house = store.household();
        JSONObject keep = store.keep();
        // A household this device made alone does not count as linked.
        linked = house != null && !house.alone;
        // The name comes from the household, else the kept name, else the system device name, else
        // Build.MODEL.
        name = house != null ? house.name : keep.optString("name");
        if (name.isEmpty()) {
            String system = null;
            // A failure reading the setting falls back to the model name.
            try { system = Settings.Global.getString(app.getContentResolver(), "device_name"); }
            catch (RuntimeException noName) { }
            name = system != null && !system.trim().isEmpty() ? system.trim() : Build.MODEL;
        }
        // house is non-null here because linked implies it.
        shareKeys = linked && house.shareKeys && house.sendKeys;
        // a short stable form of the household key, so a device nearby can be seen to be
        // in the same household as this one
        tag = !linked ? ""
                : Qr.hex(Qr.derive("dalnevia-sync-tag", Qr.unhex(house.key))).substring(0, 16);
        lastSync = keep.optLong("lastSync");
        // The device count reads 0 whenever this device is not linked.
        devices = linked ? keep.optInt("devices") : 0;
        removed = keep.optBoolean("removed");
        lanId = keep.optString("lan");
        // the id this device goes by on the local network; generated once and kept
        if (lanId.isEmpty()) {
            // Generated once and stored. If the write fails, the next read makes a new one.
            lanId = Qr.randomHex(6);
            try { synchronized (store) { store.keep(store.keep().put("lan", lanId)); } } catch (Exception ignored) { }
        }
        // Lets status() fill the fields lazily, once.
        kept = true;
    }

    /** One sync pass, with the state sent to the page before and after. */
    public final void run() {
        // The page is told "syncing" before the pass starts.
        passing = true;
        event("syncState", status());
        try {
            core.pass();
            // Unreadable data still counts as a successful pass, but it is reported.
            failure = core.unreadable
                    ? "Some of what came from the server couldn't be read. It will try again." : "";
            SyncState.Household house = state().household();
            if (house != null && !house.alone) {
                if (!linked) linkedNow();
                lastSync = System.currentTimeMillis();
                // agoMs is measured on elapsedRealtime, so a wall-clock change doesn't skew it.
                // lastSync keeps wall time for display.
                lastUptime = SystemClock.elapsedRealtime();
                devices = core.devices;
                SyncStore stored = state();
                synchronized (stored) {
                    JSONObject keep = stored.keep();
                    stored.keep(keep.put("lastSync", lastSync).put("devices", devices));
                }
                // Counted once per process.
                if (!counted) {
                    counted = true;
                    Telemetry.count("sync.linked");
                    Telemetry.add(devices, "sync.devices");
                }
            }
        } catch (SyncApi.Refused refused) {
            // 429 is the server's busy answer, and it gets its own message.
            failure = refused.status == 429 ? "The server is busy. It will try again."
                    : "The server said no. It will try again.";
            Telemetry.count("sync.fail.refused");
        } catch (IOException e) {
            failure = "Couldn't reach the server. It will try again.";
            Telemetry.count("sync.fail.network");
        } catch (Exception e) {
            failure = "Something went wrong. It will try again.";
            Telemetry.count("sync.fail.other");
        }
        // Reached after any Exception, so the state never stays "syncing" after one.
        passing = false;
        // Fields are re-read from the store, so they match what the pass left.
        readKept();
        event("syncState", status());
    }

    /** A household this device made on its own: it becomes a real one once another device is
     *  in it, and is dropped when it is still alone or gone on the server. */
    public final void settleAlone() throws IOException, JSONException {
        SyncCore core = this.core;
        SyncStore to = core.state;
        SyncState.Household house = to.household();
        if (house != null && house.alone) {
            int open;
            try {
                // The count includes this device, so more than one means another device has
                // joined.
                open = core.listDevices().length();
            } catch (SyncApi.Refused heard) {
                String why = heard.why;
                // These three refusals mean the household is gone on the server and is dropped
                // locally. Any other refusal is rethrown.
                if (!why.equals("no household") && !why.equals("deleted")
                        && !why.equals("unknown device")) {
                    throw heard;
                }
                core.forget();
                readKept();
                if (linked) { linkedNow(); run(); }
                return;
            }
            // Another device has joined, so the household stops being alone and is saved as a real
            // one.
            if (open > 1) {
                house.alone = false;
                to.save(house);
            } else {
                // Only this device is in it, so it is dropped.
                core.unlink();
            }
        }
        readKept();
        if (linked) { linkedNow(); run(); }
    }

    public final synchronized SyncStore state() {
        // The store lives in the "sync" folder under the app's files dir.
        if (state == null) state = new SyncStore(new File(app.getFilesDir(), "sync"));
        return state;
    }

    /** Everything the settings page reads. */
    public final JSONObject status() {
        if (!kept) readKept();
        // -1 until a linked pass succeeds in this process.
        long ago = lastUptime < 0 ? -1L
            : SystemClock.elapsedRealtime() - lastUptime;
        // "hasKeys" is always false here.
        return SyncApi.fields(
                "available", Control.flag("sync"),
                "linked", linked,
                "removed", removed,
                "name", name,
                "devices", devices,
                "lastSync", lastSync,
                "agoMs", ago,
                "state", passing ? "syncing" : (failure.isEmpty() ? "idle" : "failed"),
                "failure", failure,
                "shareKeys", shareKeys,
                "hasKeys", Boolean.FALSE);
    }

    public final void post(Runnable run) {
        Handler on = handler;
        if (on != null) on.post(run);
    }

    /** Runs the work on the sync thread and waits for its answer; an exception from the work is
     *  thrown here as it was. */
    public final Object onThread(Callable work) throws Exception {
        Handler on = handler;
        // lifted does nothing with the sync flag off, which leads to the exception below.
        if (on == null) { lifted(); on = handler; }
        if (on == null) throw new IllegalStateException("Linking isn't available right now.");
        // Already on the sync thread, the work runs directly. Posting it and waiting would block
        // that thread on itself.
        if (Looper.myLooper() == on.getLooper()) return work.call();
        FutureTask<Object> waits = new FutureTask<>(work);
        on.post(waits);
        try {
            // Blocks the caller with no timeout until the sync thread gets to the work.
            return waits.get();
        } catch (ExecutionException e) {
            Throwable why = e.getCause();
            // Unwraps the cause, so callers get the work's own message. A cause that is not an
            // Exception stays wrapped.
            if (why instanceof Exception) throw (Exception) why;
            throw e;
        }
    }

    /** Sends what was recorded as gone before sync was ready. */
    public final void takeGone() {
        ArrayList<String> early;
        synchronized (goneEarly) {
            // Copied and cleared under the lock, then sent outside it.
            early = new ArrayList<>(goneEarly);
            goneEarly.clear();
        }
        // When not linked, the copied entries are dropped, not put back.
        if (!linked || early.isEmpty()) return;
        // Entries lost on a network error are not retried.
        try { core.appEngine.noteGone(early); } catch (IOException lostInTransit) { }
    }

}
