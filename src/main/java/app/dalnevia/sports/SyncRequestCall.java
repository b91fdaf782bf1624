/*
 * Carries out the page's sync requests that need no body, on the sync thread through
 * Sync.onThread, chosen by kind: sync now (0), stop the invite code (1), leave the household (2),
 * delete it (3) and list devices (any other kind).
 */
package app.dalnevia.sports;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Sync requests from the page that need no body, picked by kind. */
public final class SyncRequestCall implements Callable {

    public final int kind;

    public final Sync sync;

    public SyncRequestCall(Sync sync, int kind) {
        this.kind = kind;
        this.sync = sync;
    }

    @Override
    public final Object call() throws IOException, JSONException {
        switch (kind) {
            case 0: {
    sync.readKept();
    if (sync.linked) sync.run();
    return sync.status();
            }
            case 1: {
    // stops the invite code; a household made only for it is settled again
    try {
        SyncCore core = sync.core;
        SyncState.Household house = core.state.household();
        if (house != null) {
            String auth = house.auth();
            JSONObject none = new JSONObject();
            core.api.call("uninvite", auth, none);
        }
        // settleAlone keeps a household made alone once another device is in it and unlinks it
        // otherwise; an IOException from either step is ignored, so stopping always answers TRUE.
        if (!sync.linked) sync.settleAlone();
    } catch (IOException ignored) { }
    return Boolean.TRUE;
            }
            case 2: {
    SyncState.Household beforeKept = sync.state().household();
    // The id is read before unlinking, since left needs it to tell the sister apps; with no
    // household it is "".
    String beforeId = beforeKept == null ? "" : beforeKept.id;
    sync.core.unlink();
    sync.left(beforeId);
    return Boolean.TRUE;
            }
            case 3: {
    SyncState.Household beforeKept = sync.state().household();
    String beforeId = beforeKept == null ? "" : beforeKept.id;
    SyncCore core = sync.core;
    SyncState.Household house = core.state.household();
    if (house != null) {
        String auth = house.auth();
        JSONObject none = new JSONObject();
        core.api.call("delete", auth, none);
        // The household is forgotten locally only after the server took the delete, and left still
        // runs with "" when there was none.
        core.forget();
    }
    sync.left(beforeId);
    return Boolean.TRUE;
            }
            default: {
    // a changed count means the household changed; a pass brings it up to date first
    int was = sync.devices;
    JSONArray list = sync.core.listDevices();
    sync.devices = sync.core.devices;
    // Example: was 2, and the server now lists 3, so a pass runs and the list is fetched again.
    if (sync.devices != was) {
        sync.run();
        list = sync.core.listDevices();
        sync.devices = sync.core.devices;
    }
    return SyncApi.fields("devices", list);
            }
        }
    }
}
