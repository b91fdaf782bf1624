/*
 * Receives change notices, chosen by kind: kind 0 gets the list of ids Prefs reports as gone and
 * sends or holds them, and kind 1 gets the set of area names sync changed locally and passes them
 * on to the catalog and the page.
 */
package app.dalnevia.sports;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;

/** Takes what Prefs records as gone (kind 0) and what sync changed locally (kind 1). */
public final class SyncListener implements Consumer {

    public final int kind;

    public final Sync sync;

    public SyncListener(Sync sync, int kind) {
        this.kind = kind;
        this.sync = sync;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 0: {
                List pairs = (List) value;
                Handler live = sync.handler;
                if (live != null && sync.core != null) {
                    // Once sync is up, only a linked device sends, from a copy of the list posted
                    // to the sync thread; unlinked, the ids are dropped.
                    if (sync.linked) live.post(new SyncUiTask(sync, new ArrayList<>(pairs), 0));
                } else {
                    // sync isn't up yet; these go out with the first pass
                    synchronized (sync.goneEarly) {
                        // Held under the goneEarly lock, which takeGone also takes when it sends
                        // them.
                        sync.goneEarly.addAll(pairs);
                    }
                }
                return;
            }
            default: {
                Set what = (Set) value;
                // The catalog hears of league changes before the page gets the names as a JSON
                // array.
                if (what.contains("leagues")) Catalog.sportsChanged();
                sync.event("syncChanged", SyncApi.fields("what", new JSONArray(what)));
                return;
            }
        }
    }

}
