package app.dalnevia.sports;

import org.json.JSONObject;

/** Takes the events Sync sends to the page (syncState, syncIncoming, syncPair, syncRemoved,
 *  syncChanged); called from worker threads. */
public interface PageListener {
    void accept(String name, JSONObject body);
}
