package app.dalnevia.sports;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncState {

    /**
     * Sync state of one named channel: the items seen, the recent delete records and the position
     * reached so far.
     */
    public static final class Channel
    {
        public final String name;
        public String household = "", epoch = "", mark = "";
        public long cursor, badSeq;
        public int badTries;
        public boolean fresh = true;
        public final HashMap<String, Long> seen = new HashMap<>();
        public final LinkedHashMap<String, Long> tombs = new LinkedHashMap<>();
        public final LinkedHashSet<String> gone = new LinkedHashSet<>();

        public final HashMap<String, Long> heard = new HashMap<>();

        /** What seen held before the last restart. */
        public final HashMap<String, Long> before = new HashMap<>();

        public final HashMap<String, String> carry = new HashMap<>();

        public Channel(String name)
        {
            this.name = name;
        }

        /** Starts over from the beginning, keeping the items seen so far in before. */
        public final void restart()
        {
            // Copy seen into before ahead of seen.clear() below, or before would receive nothing.
            before.clear();
            before.putAll(seen);
            mark = "";
            cursor = 0;
            epoch = "";
            badSeq = 0;
            badTries = 0;
            fresh = true;
            seen.clear();
            tombs.clear();
            heard.clear();
        }

        /** Records a deleted item, keeping only the newest 2000 records. */
        public final void tomb(long seq, String sId)
        {
            // Removing first moves a re-deleted id to the newest end, because put on an existing key
            // keeps its old place in a LinkedHashMap.
            tombs.remove(sId);
            tombs.put(sId, seq);
            // Drops the oldest records, in insertion order, until at most 2000 remain.
            for (Iterator<String> it = tombs.keySet().iterator(); tombs.size() > 2000 && it.hasNext();)
            {
                it.next();
                it.remove();
            }
        }
    }

    /**
     * This device's place in a household, with the rights it holds there, as stored in JSON.
     */
    public static final class Household
    {
        public String id, key, device, token, rejoin, name;
        public boolean shareKeys, sendKeys, alone;
        public int gen;

        public final String auth()
        {
            // Joins the three fields with dots, so id "h", device "d" and token "t" give "h.d.t".
            return id + "." + device + "." + token;
        }

        public final JSONObject json() throws JSONException
        {
            return new JSONObject().put("id", id).put("key", key).put("device", device)
                    .put("token", token).put("rejoin", rejoin).put("name", name)
                    .put("shareKeys", shareKeys).put("sendKeys", sendKeys).put("alone", alone).put("gen", gen);
        }

        public static SyncState.Household of(JSONObject o) throws JSONException
        {
            SyncState.Household r = new Household();
            // id, key, device, token and rejoin are required, and getString throws JSONException when
            // one is absent. The other fields fall back to "", false or 0.
            r.id = o.getString("id");
            r.key = o.getString("key");
            r.device = o.getString("device");
            r.token = o.getString("token");
            r.rejoin = o.getString("rejoin");
            r.name = o.optString("name");
            r.shareKeys = o.optBoolean("shareKeys");
            r.sendKeys = o.optBoolean("sendKeys");
            r.alone = o.optBoolean("alone");
            r.gen = o.optInt("gen");
            return r;
        }
    }
}
