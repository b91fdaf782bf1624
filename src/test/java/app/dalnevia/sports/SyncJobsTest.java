package app.dalnevia.sports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Household sync, pairing on the home network and the incoming link, through the page's sync
 * calls against the stand-in sync server. The other devices are Syncs of their own on stores of
 * their own in this process.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    static Page page;

    static Page page() throws Exception {
        if (page == null) page = Page.start();
        return page;
    }

    /** The page's sync call {name, body}: its value. */
    static Object sync(String name, String body) throws Exception {
        JSONObject a = page().call("sync", Qr.of("name", name, "body", body == null ? null : new JSONObject(body)).toString());
        assertFalse(name + ": " + a, a.has("error"));
        return a.opt("value");
    }

    static String ids(JSONArray devices) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < devices.length(); i++) out.append(devices.optJSONObject(i).optString("id")).append(' ');
        return out.toString();
    }

    /**
     * Another device: a Sync of its own, not started, on its own store and preferences. Its work
     * runs on the app's sync thread with its preferences standing in for the app's.
     */
    static final class Device {
        final Sync sync;
        final SharedPreferences prefs;
        final List<String> heard = new CopyOnWriteArrayList<>();

        Device(String name) throws Exception {
            sync = page().otherSync(name);
            sync.page = (event, body) -> heard.add(event + " " + body);
            sync.core = new SyncCore(sync.state, new SyncApi(0), new SyncPrefs(what -> { }), new SyncStore(sync));
            prefs = page.app.getSharedPreferences(name + System.nanoTime(), 0);
        }

        Object as(Callable<?> work) throws Exception {
            return page.bridge.sync.onThread(() -> {
                SharedPreferences app = Prefs.sp;
                Prefs.sp = prefs;
                try { return work.call(); } finally { Prefs.sp = app; }
            });
        }

        String id() { return sync.state().household().device; }

        void pass() throws Exception { as(() -> { sync.run(); return null; }); }
    }

    /** A second device joins the app's household with its code; the page puts the code away. */
    static Device join(String code) throws Exception {
        Device other = new Device("second");
        other.as(new SyncCommand(other.sync, Qr.of("code", code), 1));
        sync("syncCodeStop", null);
        return other;
    }

    static Device joined() throws Exception {
        return join(((JSONObject) sync("syncCodeStart", null)).getString("code"));
    }

    static final String CHIEFS = "{\"id\":\"12\",\"group\":\"nfl\",\"league\":\"NFL\",\"name\":\"Kansas City Chiefs\","
            + "\"short\":\"Chiefs\",\"abbr\":\"KC\",\"color\":\"e31837\"}";

    @Test
    public void householdMadeWithACodeSharesNamesAndFavouriteTeams() throws Exception {
        JSONObject invite = (JSONObject) sync("syncCodeStart", null);
        String code = invite.getString("code");
        assertTrue(code, code.matches("[A-HJKMNP-Z2-9]{4}-[A-HJKMNP-Z2-9]{4}"));
        assertTrue(invite.getString("qr").startsWith("<svg"));
        Device other = join(code.toLowerCase(Locale.ROOT)); // typed in lowercase, with its dash
        JSONObject status = (JSONObject) sync("syncStatus", null);
        assertTrue(status.toString(), status.getBoolean("linked"));
        JSONArray devices = ((JSONObject) sync("syncDevices", null)).getJSONArray("devices");
        assertTrue(devices.toString(), ids(devices).contains(other.id()));
        assertEquals("Living room", ((JSONObject) sync("syncRename", "{\"name\":\"Living room\"}")).getString("name"));

        page.call("setFavorite", "{\"team\":" + CHIEFS + ",\"on\":true}");
        sync("syncNow", null);
        other.as(() -> { Prefs.setFavorite(Qr.of("id", "2", "group", "nba", "name", "Boston Celtics",
                "short", "Celtics", "abbr", "BOS"), true); return null; });
        other.pass();
        assertTrue(other.prefs.getString("teams", ""), other.prefs.getString("teams", "").contains("Kansas City Chiefs"));
        assertTrue(other.sync.core.listDevices().toString(), other.sync.core.listDevices().toString().contains("Living room"));
        int from = page.events.size();
        sync("syncNow", null);
        JSONObject settings = page.call("settings", "").getJSONObject("value");
        assertTrue(settings.toString(), settings.toString().contains("Boston Celtics"));
        assertNotNull(page.await(from, e -> e.name.equals("syncChanged") && e.body.toString().contains("teams"), 5000));
    }

    @Test
    public void removedDeviceLearnsItAndSharedKeysReachTheOther() throws Exception {
        Device other = joined();
        assertTrue(((JSONObject) sync("syncSetShareKeys", "{\"on\":true}")).getBoolean("shareKeys"));
        other.pass();
        assertTrue(other.sync.state().household().shareKeys);
        JSONArray left = ((JSONObject) sync("syncRemoveDevice", "{\"id\":\"" + other.id() + "\"}")).getJSONArray("devices");
        assertFalse(left.toString(), ids(left).contains(other.id()));
        other.pass();
        assertNull(other.sync.state().household());
        assertTrue(other.sync.status().getBoolean("removed"));
        assertTrue(other.heard.toString(), other.heard.toString().contains("syncRemoved"));
    }

    @Test
    public void unlinkAndDeleteReachTheOtherDevice() throws Exception {
        Device other = joined();
        String mine = page.bridge.sync.state().household().device;
        assertEquals(Boolean.TRUE, sync("syncUnlink", null));
        assertFalse(((JSONObject) sync("syncStatus", null)).getBoolean("linked"));
        assertFalse(ids(other.sync.core.listDevices()).contains(mine));

        Device third = joined();
        assertEquals(Boolean.TRUE, sync("syncDeleteHousehold", null));
        third.pass();
        assertNull(third.sync.state().household());
        assertTrue(third.heard.toString(), third.heard.toString().contains("syncRemoved"));
    }

    @Test
    public void incomingLinkReachesThePageAndJoins() throws Exception {
        Device other = new Device("inviter");
        String[] made = (String[]) other.as(() -> other.sync.core.invite("Den", null, false));
        String link = made[1].replace("https://app.example/sync/j#", "dalnevia-link://j/");
        int from = page().events.size();
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        Page.Event heard = page.await(from, e -> e.name.equals("syncIncoming"), 5000);
        assertNotNull(heard);
        assertEquals(link, heard.body.getString("link"));
        JSONObject joined = (JSONObject) sync("syncJoin", Qr.of("link", link, "move", true).toString());
        assertEquals(2, joined.getInt("devices"));
        assertEquals(other.sync.state().household().id, page.bridge.sync.state().household().id);
    }

    @Test
    public void pairingOnTheHomeNetwork() throws Exception {
        Sync app = page().bridge.sync;
        // the settings page lists the devices: the sync thread comes up and, the page in view,
        // opens the local server and searches
        sync("syncDevices", null);
        assertNotNull(app.lan.discovery);
        List<JSONObject> shown = new CopyOnWriteArrayList<>();
        // a TV on the home network, which the app's search finds
        Sync tv = page.nearby("tv", (name, body) -> { if (name.equals("syncPair")) shown.add(body); });
        try {
            JSONArray nearby = ((JSONObject) sync("syncNearby", null)).getJSONArray("devices");
            assertEquals(tv.lanId, nearby.getJSONObject(0).getString("id"));

            int asked = page.events.size();
            String session = ((JSONObject) sync("syncPairStart", "{\"id\":\"" + tv.lanId + "\"}")).getString("session");
            Page.Event number = page.await(asked, e -> e.name.equals("syncPair")
                    && e.body.optString("state").equals("number"), 10_000);
            assertNotNull(number);
            page.drive(5_000, () -> !shown.isEmpty() && shown.get(shown.size() - 1).has("number"));
            JSONObject theirs = shown.get(shown.size() - 1);
            // both screens show the same number
            assertEquals(number.body.getString("number"), theirs.getString("number"));
            tv.call("syncPairAnswer", Qr.of("session", theirs.getString("session"), "yes", true));
            int from = page.events.size();
            sync("syncPairAnswer", Qr.of("session", session, "yes", true).toString());
            Page.Event done = page.await(from, e -> e.name.equals("syncPair")
                    && !e.body.optString("state").equals("linking"), 30_000);
            assertEquals("done", done.body.getString("state"));
            assertEquals(app.state().household().id, tv.state().household().id);
            tv.call("syncUnlink", new JSONObject());
        } finally {
            tv.post(() -> { if (tv.lan != null) tv.lan.stop(); });
            tv.thread.quitSafely();
        }
    }
}
