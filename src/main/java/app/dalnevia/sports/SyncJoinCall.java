/*
 * Joins the household named by a code that came over the local network, with the same steps as the
 * page's join: refuse when already linked unless moving, join with this device's name, count it,
 * hand the household to the sister apps, run a pass and put the next one at least 20 seconds out.
 */
package app.dalnevia.sports;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.Callable;

import org.json.JSONException;

/** Joins a household from a link received over the local network. */
public final class SyncJoinCall implements Callable {

    public final Sync sync;

    public final boolean move;

    public final String code;

    public SyncJoinCall(Sync sync, boolean move, String code) {
        this.sync = sync;
        this.move = move;
        this.code = code;
    }

    @Override
    public final Object call() throws IOException, GeneralSecurityException, JSONException {
        // With move set, an already linked device joins the new household instead of being
        // refused.
        if (sync.linked && !move) {
            throw new IllegalStateException(
                "This device is in a household now. Try again to move it.");
        }
        sync.core.join(code, sync.name);
        Telemetry.count("sync.link.lan");
        sync.linkedNow();
        sync.run();
        sync.kick(20_000L);
        return Boolean.TRUE;
    }

}
