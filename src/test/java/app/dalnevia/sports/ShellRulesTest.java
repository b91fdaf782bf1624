package app.dalnevia.sports;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the shell's jobs rest on, called where the program calls them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startedUp() throws InterruptedException {
        // The first App's start-up loads the control document; the tests change it after that.
        assertTrue(App.up.await(60, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test
    public void controlTakesOnlySignedDocumentsWithANewerSerial() throws Exception {
        JSONObject was = Control.now;
        try {
            Control.apply(new JSONObject());
            Control.bakedOnly = false;
            Control.failedSaid = 0;
            // The server announces serial 1 and serves it with no valid signature: refused, remembered.
            Control.poll(app);
            assertEquals(0, Control.serial());
            assertEquals(1, Control.failedSaid);
            // A verified document is taken only with a newer serial.
            assertTrue(take(1));
            assertFalse(take(1));
            assertFalse(take(0));
            assertEquals(1, Control.serial());
            // While only the bundled default is in force, the same serial downloaded is taken.
            Control.bakedOnly = true;
            assertTrue(take(1));
            assertTrue(take(3));
            assertEquals(3, Control.serial());
        } finally {
            Control.apply(was);
            Control.bakedOnly = false;
        }
    }

    boolean take(long serial) throws Exception {
        JSONObject doc = new JSONObject().put("serial", serial);
        return Control.take(app, doc, doc.toString().getBytes(StandardCharsets.UTF_8), false);
    }

    @Test
    public void webFixSetIsRefusedForAnUnsafePathOrAFileWithAnotherHash() throws Exception {
        byte[] js;
        try (java.io.InputStream in = app.getAssets().open("web/app.js")) { js = in.readAllBytes(); }
        String sha = Text.hex(java.security.MessageDigest.getInstance("SHA-256").digest(js));
        assertNull(WebFix.files(new JSONObject().put("build", 38).put("files", new JSONObject().put("../app.js", sha))));
        assertNull(WebFix.files(new JSONObject().put("build", 37).put("files", new JSONObject().put("app.js", sha))));
        // The served file is not the one the document names (same version tag, another hash).
        String other = sha.substring(0, 63) + (sha.endsWith("0") ? "1" : "0");
        JSONObject web = new JSONObject().put("build", 38).put("files", new JSONObject().put("app.js", other));
        String id = WebFix.id(WebFix.files(web));
        JSONObject was = Control.now;
        try {
            Control.apply(new JSONObject().put("web", web));
            WebFix.look(app, true);
            assertNotEquals(id, WebFix.store(app).getString("ready", ""));
            assertEquals(id, WebFix.failed);
            assertFalse(new File(app.getFilesDir(), "webfix/" + id + "/app.js").exists());
        } finally {
            Control.apply(was);
        }
    }

    @Test
    public void updateIsRefusedOnWrongLengthHashOrSigner() throws Exception {
        JSONObject doc = new JSONObject(new String(Files.readAllBytes(new File("examples/control-update.json").toPath()),
                StandardCharsets.UTF_8));
        JSONObject update = doc.getJSONObject("update");
        long size = update.getLong("size");
        String sha = update.getString("sha256");
        PackageInfo release = new PackageInfo();
        release.packageName = app.getPackageName();
        release.setLongVersionCode(39);
        release.signatures = new Signature[] { new Signature("30820001eeff") };
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(app.getCacheDir(), "updates/39.apk").getPath(), release);
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.signatures = new Signature[] { new Signature("30820001aabb") };
        installed.signingInfo = null;
        JSONObject was = Control.now;
        try {
            assertEquals("The update on the server isn't the one offered.", install(doc, size + 1, sha));
            assertEquals("The download didn't check out. Please try again.", install(doc, size, sha.replace('0', '1')));
            assertEquals("The update isn't from us and wasn't installed.", install(doc, size, sha));
            assertEquals(0, app.getPackageManager().getPackageInstaller().getAllSessions().size());
            assertFalse("the refused file is gone", new File(app.getCacheDir(), "updates/39.apk").exists());
        } finally {
            Control.apply(was);
        }
    }

    /** Installs the release the document offers with this size and hash: the refusal's message. */
    String install(JSONObject doc, long size, String sha) throws Exception {
        doc.getJSONObject("update").put("size", size).put("sha256", sha);
        Control.apply(doc);
        try {
            new Updater(app).install(UpdateRun.offered(app), null, null);
            return null;
        } catch (java.io.IOException e) {
            return e.getMessage();
        }
    }

    @Test
    public void heldReportIsDeliveredOn200And409DroppedOn400And413AndKeptOtherwise() throws Exception {
        List<String> told = new ArrayList<>();
        Diagnostics.delivered = told::add;
        File held = new File(app.getNoBackupFilesDir(), "report-held.json");
        String code = "T" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        String report = new JSONObject().put("code", code).toString();
        assertEquals(code, send(report, code));
        assertEquals(code, send(report, code)); // 409: the server knows it
        assertEquals(Arrays.asList(code, code), told);
        assertFalse(held.exists());
        send("not json", "X");                                  // 400
        char[] big = new char[1_000_001];
        Arrays.fill(big, 'a');
        send(new JSONObject().put("code", "Y").put("pad", new String(big)).toString(), "Y"); // 413
        assertFalse(held.exists());
        assertEquals(2, told.size());
        String[] bases = Updater.BASES.clone();
        try {
            Updater.BASES[0] = Updater.BASES[1] = "https://sports-control.example/nowhere/";  // 404
            send(report, code);
            assertTrue("kept for a retry", held.exists());
            assertTrue(Diagnostics.nextTry - android.os.SystemClock.uptimeMillis() > 14 * 60_000L);
            Updater.BASES[0] = Updater.BASES[1] = "https://no-such-host.invalid/";             // no answer
            send(report, code);
            assertTrue(held.exists());
            assertEquals(1, Diagnostics.misses);
            assertEquals(2, told.size());
        } finally {
            System.arraycopy(bases, 0, Updater.BASES, 0, bases.length);
            held.delete();
            Diagnostics.delivered = null;
        }
    }

    /** The page's sendReport: the report made last is held on the device and sent. */
    static String send(String body, String code) {
        Diagnostics.made = new String[] { body, code };
        return Diagnostics.send();
    }

    @Test
    public void crashIsKeptThenHandedOnToThePreviousHandler() {
        List<Throwable> before = new ArrayList<>();
        RuntimeException boom = new RuntimeException("boom in test");
        new Telemetry$$ExternalSyntheticLambda5((t, e) -> before.add(e)).uncaughtException(Thread.currentThread(), boom);
        assertEquals(Arrays.asList(boom), before);
        assertTrue(Telemetry.crashes.optJSONObject(0).optString("trace").contains("boom in test"));
        assertTrue(Recent.crash.toString().contains("boom in test"));
    }

    @Test
    public void settingsUpgradeReplaceAFollowedTeamAndReportWhatWasDropped() throws Exception {
        // After this test's App start-up has upgraded its own settings.
        for (int i = 0; i < 500 && Prefs.sp.getInt("schema", 1) < 6; i++) Thread.sleep(20);
        android.content.SharedPreferences own = Prefs.sp;
        List<String> gone = new ArrayList<>();
        Prefs.goneTo = gone::addAll;
        try {
            Prefs.sp = app.getSharedPreferences("rules", Context.MODE_PRIVATE);
            Prefs.sp.edit().putStringSet("hidden", new HashSet<>(Arrays.asList("soccer-eu", "mma", "ncaaw")))
                    .putString("teams", "[{\"id\":\"12\",\"group\":\"nfl\"}]").commit();
            Prefs.upgrade(app);
            assertEquals(new HashSet<>(Arrays.asList("epl", "ucl")), Prefs.hidden());
            assertEquals(0, Prefs.teams().length());
            assertEquals(6, Prefs.sp.getInt("schema", 0));
            JSONObject chiefs = new JSONObject().put("id", "12").put("group", "nfl").put("name", "Chiefs");
            Prefs.setFavorite(chiefs, true);
            Prefs.setFavorite(chiefs.put("name", "Kansas City Chiefs"), true);
            assertEquals(1, Prefs.teams().length());
            assertEquals("Kansas City Chiefs", Prefs.teams().getJSONObject(0).getString("name"));
            Prefs.setFavorite(chiefs, false);
            assertEquals(0, Prefs.teams().length());
            Prefs.show("mlb", false);
            assertFalse(Prefs.shown("mlb"));
            Prefs.show("mlb", true);
            assertTrue(Prefs.shown("mlb"));
            assertEquals(Arrays.asList("t|nfl|12", "t|nfl|12", "h|mlb"), gone);
        } finally {
            Prefs.goneTo = null;
            Prefs.sp = own;
        }
    }
}
