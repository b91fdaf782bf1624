package app.dalnevia.sports;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.json.JSONException;
import org.json.JSONObject;

/** One channel's sync: reads what a pull brought into changes for its data, and sends this
 *  device's changes and deletions as one sealed batch. SyncCore runs the pull and the pass. */
public final class SyncEngine {
    public final SyncData data;
    public final SyncApi api;
    public final SyncStore state;

    /** The channel's saved state; loaded by the pass, dropped by SyncCore.forget. */
    public SyncState.Channel log;
    /** The household of the running pass. */
    public SyncState.Household household;
    /** data.revision() when the items were last found in step with the channel. */
    public long lookedAt = Long.MIN_VALUE;
    /** Prints both sides agree on, held while the channel is fresh. */
    public final Map<String, Long> agreed = new HashMap<>();
    public boolean beaten, unreadable, unheard;
    public int sent, took;
    public long head, bytes;

    public SyncEngine(SyncData data, SyncApi api, SyncStore state, String app) {
        this.data = data;
        this.api = api;
        this.state = state;
    }

    /** The sealed boxes' associated data: the same on every device of the household. */
    public final String about(String what) {
        return household.id + "|" + log.name + "|" + what;
    }

    /** One opened snapshot or batch, {"items": {key: item or null}}, as changes; null deletes. */
    public final void read(JSONObject plain, long wallMs, List<SyncData.Change> out) throws JSONException {
        JSONObject items = plain.getJSONObject("items");
        for (Iterator<String> it = items.keys(); it.hasNext(); ) {
            String key = it.next();
            out.add(new SyncData.Change(this, key, items.isNull(key) ? null : items.getJSONObject(key)));
        }
    }

    /** Counts a failure on seq; true once it has failed three times, so the pull steps past it. */
    public final boolean strike(long seq) throws IOException {
        if (log.badSeq != seq) {
            log.badSeq = seq;
            log.badTries = 0;
        }
        log.badTries++;
        state.save(log);
        return log.badTries >= 3;
    }

    /** Keys removed on this device; they go out as deletions with the next send. */
    public final void noteGone(List<String> keys) throws IOException {
        if (log == null) log = state.channel(data.channel());
        log.gone.addAll(keys);
        lookedAt = Long.MIN_VALUE;
        state.save(log);
    }

    /** Sends every item that changed here since it was last seen, and the deletions, as one
     *  batch after the channel's cursor. A peer that sent first leaves it beaten, to pull again. */
    public final void send() throws IOException, JSONException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
        long revision = data.revision();
        if (revision == lookedAt && log.gone.isEmpty()) return;
        LinkedHashMap<String, JSONObject> now = data.items();
        ArrayList<String> gone = new ArrayList<>(log.gone);
        JSONObject out = new JSONObject();
        HashMap<String, Long> prints = new HashMap<>();
        for (Map.Entry<String, JSONObject> item : now.entrySet()) {
            String key = item.getKey();
            long print = data.print(key, item.getValue());
            Long seen = log.seen.get(key);
            if (seen != null && seen == print) continue;
            // While fresh, what both sides already hold needs no sending.
            Long same = log.fresh ? agreed.get(key) : null;
            if (same != null && same == print) continue;
            out.put(key, item.getValue());
            prints.put(key, print);
        }
        for (String key : gone) if (!now.containsKey(key)) out.put(key, JSONObject.NULL);
        if (out.length() > 0) {
            String blob = Qr.box(about("batch"), SyncApi.fields("items", out),
                    Qr.derive("dalnevia-sync-data", Qr.unhex(household.key)));
            JSONObject answer;
            try {
                answer = api.call("push", household.auth(), SyncApi.fields(
                        "ch", log.name, "after", log.cursor, "epoch", log.epoch, "blob", blob));
            } catch (SyncApi.Refused refused) {
                if (!refused.why.equals("behind")) throw refused;
                beaten = true;
                return;
            }
            long seq = answer.getLong("seq");
            for (Iterator<String> it = out.keys(); it.hasNext(); ) {
                String key = it.next();
                Long print = prints.get(key);
                if (print != null) {
                    log.seen.put(key, print);
                    log.tombs.remove(key);
                } else {
                    log.seen.remove(key);
                    log.tomb(seq, key);
                }
            }
            log.cursor = seq;
            log.mark = Qr.textHash(blob).substring(0, 16);
            sent += out.length();
        }
        if (log.fresh) {
            for (Map.Entry<String, Long> both : agreed.entrySet()) {
                if (!log.seen.containsKey(both.getKey())) log.seen.put(both.getKey(), both.getValue());
            }
            agreed.clear();
            log.fresh = false;
        }
        log.gone.removeAll(gone);
        lookedAt = revision;
        state.save(log);
    }
}
