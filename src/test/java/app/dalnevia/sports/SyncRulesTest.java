package app.dalnevia.sports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSigningInfo;

/** The rules household sync rests on: join input, the server's refusals, pairing and the sister apps. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncRulesTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Prefs.sp = app.getSharedPreferences("prefs", 0);
    }

    /** A device with a Sync of its own (not started) and a core on its own store, holding held. */
    Sync device(String dir, SyncState.Household held) throws Exception {
        java.util.function.Consumer<java.util.List<String>> gone = Prefs.goneTo;
        Sync s = new Sync(app);
        Prefs.goneTo = gone; // the process's own Sync still hears of removals
        s.state = new SyncStore(new File(app.getFilesDir(), dir + System.nanoTime()));
        s.core = new SyncCore(s.state, new SyncApi(0), new SyncPrefs(what -> { }), new SyncStore(s));
        if (held != null) s.state.save(held);
        return s;
    }

    /** The household as another device holds it, with its own id, token and data key. */
    static SyncState.Household copy(SyncState.Household h, String key) throws Exception {
        SyncState.Household c = SyncState.Household.of(h.json());
        c.device = Qr.randomHex(16);
        c.token = Qr.randomHex(32);
        c.key = key;
        return c;
    }

    /** A pairing request revealing p's key and nonce. */
    static JSONObject reveal(String session, SyncPair p) {
        return Qr.of("session", session, "key", Base64.encodeToString((byte[]) p.mine, Base64.NO_WRAP),
                "nonce", Qr.hex((byte[]) p.nonce));
    }

    @Test
    public void joinTakesCodesInAnyCaseWithSpacesAndRefusesOtherCharacters() throws Exception {
        SyncCore core = device("joiner", null).core;
        for (String bad : new String[] {"ABCD-EFOGH", "abcd-1efgh", "ABCD-EFG", "ABCD-EFGH-J",
                "dalnevia-link://j/" + "AB".repeat(16) + "." + "ab".repeat(32), "dalnevia-link://j/abc.def"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> core.join(bad, "Den"));
        }
        for (String unknown : new String[] {"abcd efgh", "dalnevia-link://j/" + "ab".repeat(16) + "." + "ab".repeat(32)}) {
            assertEquals("no invite", assertThrows(unknown, SyncApi.Refused.class, () -> core.join(unknown, "Den")).why);
        }
    }

    @Test
    public void refusedPullsAreRecoveredAndABeatenSendPullsOnceMore() throws Exception {
        // A household the server doesn't know is created again under the same id
        SyncState.Household h = SyncCore.newDevice(Qr.randomHex(16), Qr.randomHex(32), Qr.randomHex(32), "Den");
        Sync first = device("first", h);
        first.core.pass();
        assertTrue(first.core.listDevices().toString().contains(h.device));
        // A device the server doesn't know rejoins with the household's secret. Its key is another
        // one, so the first device's batch can't be read: the channel stays on it, its own send is
        // then behind and the pass pulls and sends once more (the second strike).
        Sync other = device("other", copy(h, Qr.randomHex(32)));
        other.core.pass();
        SyncEngine house = other.core.houseEngine;
        assertEquals(2, house.log.badTries);
        assertEquals(0, house.sent);
        assertTrue(other.core.listDevices().toString().contains(other.state().household().device));
        // the third strike steps past it, and its own item goes out
        other.core.pass();
        assertEquals(3, house.log.badTries);
        assertEquals(1, house.sent);
        assertEquals(house.head + 1, house.log.cursor);
    }

    @Test
    public void pairingTakesOnlyTheCommittedKeyAndOneAskerAtATime() throws Exception {
        Sync host = device("lan", null);
        host.readKept();
        SyncLan lan = new SyncLan(app, host);
        SyncPair asker = new SyncPair(true);
        JSONObject open = lan.route("open", Qr.of("commit", Qr.hex((byte[]) asker.commit), "name", "Phone"));
        String session = open.getString("session");
        // one asker at a time
        assertEquals("busy", lan.route("open", Qr.of("commit", Qr.hex((byte[]) new SyncPair(true).commit))).optString("error"));
        // a key other than the one committed to, or another session, is refused
        assertEquals("unreadable", lan.route("reveal", reveal(session, new SyncPair(true))).optString("error"));
        assertEquals("unknown", lan.route("reveal", reveal("s0", asker)).optString("error"));
        JSONObject back = lan.route("reveal", reveal(session, asker));
        asker.theirCommit = Qr.unhex(open.getString("commit"));
        asker.revealed(back.getString("key"), back.getString("nonce"));
        assertEquals(lan.pair.number(), asker.number());
        // nothing is taken before the person here said yes
        assertEquals("unknown", lan.route("give", Qr.of("session", session, "box", "AAAA")).optString("error"));
        // at most three opens a minute from one address
        for (int i = 0; i < 3; i++) assertFalse(lan.tooMany("192.168.1.20"));
        assertTrue(lan.tooMany("192.168.1.20"));
    }

    /** A sister app's provider that answers anyone. */
    public static final class Sister extends ContentProvider {
        static int calls;
        @Override public Bundle call(String method, String arg, Bundle extras) { calls++; return new Bundle(); }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void sisterLinkAnswersAndAsksOnlyPinnedSigners() throws Exception {
        // the TV app is installed, signed by a key other than the pinned one, with its provider
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3})});
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "app.dalnevia.tv.sync";
        provider.packageName = "app.dalnevia.tv";
        provider.name = Sister.class.getName();
        PackageInfo tv = new PackageInfo();
        tv.packageName = "app.dalnevia.tv";
        tv.signingInfo = signing;
        tv.applicationInfo = new android.content.pm.ApplicationInfo();
        tv.applicationInfo.packageName = tv.packageName;
        tv.applicationInfo.uid = 12345;
        tv.providers = new ProviderInfo[] {provider};
        provider.applicationInfo = tv.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(tv);
        shadowOf(app.getPackageManager()).setPackagesForUid(12345, "app.dalnevia.tv");
        Robolectric.buildContentProvider(Sister.class).create(provider);
        assertFalse(SisterLink.pinned(app, "app.dalnevia.tv"));
        assertNull(SisterLink.ask(app, "app.dalnevia.tv", "household", null, null));
        assertEquals(0, Sister.calls);

        // it calls this app's provider, which holds a household
        SyncState.Household mine = SyncCore.newDevice(Qr.randomHex(16), Qr.randomHex(32), Qr.randomHex(32), "Den");
        new SyncStore(new File(app.getFilesDir(), "sync")).save(mine);
        SisterLink link = Robolectric.setupContentProvider(SisterLink.class, "app.dalnevia.sports.sync");
        ShadowBinder.setCallingUid(12345);
        assertNull(link.call("household", null, null));
        Bundle theirs = new Bundle();
        theirs.putString("json", SyncCore.newDevice(Qr.randomHex(16), Qr.randomHex(32), Qr.randomHex(32), "TV").json().toString());
        assertNull(link.call("adopt", null, theirs));
        assertNull(link.call("unlink", mine.id, null));
        assertEquals(mine.id, new SyncStore(new File(app.getFilesDir(), "sync")).household().id);
    }
}
