package app.dalnevia.sports;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This device's place in a household, with the rights it holds there, as stored in JSON.
 */
public final class SyncState$Household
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

    public static SyncState$Household of(JSONObject o) throws JSONException
    {
        SyncState$Household r = new SyncState$Household();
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
