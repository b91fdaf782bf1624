package app.dalnevia.sports;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/**
 * The shell's jobs through the page's calls on one running app. In name order: the start comes
 * first, the web fixes last (the page they leave is built over them).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellJobsTest {
    static Page page;

    static Page page() throws Exception {
        if (page == null) page = Page.start();
        return page;
    }

    static JSONObject value(JSONObject answer) throws Exception {
        assertNotNull("no answer", answer);
        assertFalse(String.valueOf(answer.opt("error")), answer.has("error"));
        return answer.optJSONObject("value");
    }

    /** What the stand-in's own server received as telemetry/kind. */
    static JSONArray arrived(String kind) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL("https://sports-control.example/control/sports/telemetry/" + kind).openConnection();
        try (InputStream in = h.getInputStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void a_startLiftsTheCoverOverThePageAndAsksForTheLegalNotice() throws Exception {
        Page p = page();
        MainActivity a = p.activity;
        assertNull("no :stage under Robolectric", a.stage);
        assertSame("the flask cover holds the screen", a.cover, a.splash);
        assertSame(p.bridge, shadowOf(p.web).getJavascriptInterface("DalneviaNative"));
        assertEquals("https://appassets.androidplatform.net/index.html?form=phone", shadowOf(p.web).getLastLoadedUrl());
        assertEquals("phone", value(p.call("pageUp", "")).getString("form"));
        assertNotNull("lifted", p.await(0, e -> e.name.equals("lifted"), 30_000));
        assertNull(a.splash);
        AlertDialog notice = a.legalDialog;
        assertTrue("the legal notice shows after the lift", notice != null && notice.isShowing());
        assertFalse(Http.accepted(a));
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(notice.isShowing());
        assertTrue(Http.accepted(a));
        // Once agreed, coming back shows it no more.
        p.controller.pause().resume();
        assertFalse(a.legalDialog.isShowing());
    }

    @Test
    public void b_startupSoundPlaysToTheEndAndIsCounted() throws Exception {
        StartupSound sound = page().activity.sound;
        long end = System.currentTimeMillis() + 15_000;
        while (sound.outcome == null && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals("complete", sound.outcome);
        assertTrue(sound.diagnostic().optBoolean("started"));
        assertTrue(Telemetry.counts.optLong("sound.complete") > 0);
    }

    @Test
    public void c_controlDocumentIsInForcePolledAndANewOneReachesThePage() throws Exception {
        Page p = page();
        JSONObject c = value(p.call("control", ""));
        assertTrue(c.getString("summary"), c.getString("summary").startsWith("serial 1 · streamfree off"));
        assertTrue(c.getString("summary").endsWith("extra lists 1 · blocked hosts 0"));
        // A poll reads the served serial and release code: the newer release is told to the page.
        Control.releaseSeen = 0;
        Control.soonAt = 0;
        Control.soon();
        Page.Event offer = p.await("update", 20_000);
        assertNotNull("release offered", offer);
        assertEquals(39, offer.body.getInt("code"));
        // A newer verified document is taken: in force at once, kept on disk, told to the page.
        JSONObject next = new JSONObject(Control.now.toString()).put("serial", 2).put("block", new JSONArray().put("Bad.Example"));
        int from = p.events.size();
        assertTrue(Control.take(p.app, next, next.toString().getBytes(StandardCharsets.UTF_8), false));
        Page.Event told = p.await(from, e -> e.name.equals("control"), 10_000);
        assertNotNull(told);
        assertTrue(told.body.getString("summary").startsWith("serial 2 "));
        assertTrue(Control.blocks("cdn.bad.example"));
        assertEquals(2, new JSONObject(new String(Files.readAllBytes(new File(p.app.getFilesDir(), "control/control.json").toPath()),
                StandardCharsets.UTF_8)).getLong("serial"));
    }

    @Test
    public void d_updateIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        Page p = page();
        JSONObject offerDoc = new JSONObject(new String(Files.readAllBytes(new File("examples/control-update.json").toPath()),
                StandardCharsets.UTF_8));
        JSONObject now = Control.now;
        Control.apply(offerDoc);
        try {
            // The release is signed as the installed app is.
            Signature ours = new Signature("30820001aabbccdd");
            PackageInfo installed = shadowOf(p.app.getPackageManager()).getInternalMutablePackageInfo(p.app.getPackageName());
            installed.signatures = new Signature[] { ours };
            installed.signingInfo = null;
            PackageInfo release = new PackageInfo();
            release.packageName = p.app.getPackageName();
            release.setLongVersionCode(39);
            release.signatures = new Signature[] { ours };
            shadowOf(p.app.getPackageManager()).setPackageArchiveInfo(new File(p.app.getCacheDir(), "updates/39.apk").getPath(), release);

            JSONObject started = value(p.call("update", ""));
            assertTrue(started.getBoolean("started"));
            assertEquals(39, started.getJSONObject("offer").getInt("versionCode"));
            Page.Event last = p.await(0, e -> e.name.equals("update") && e.body != null
                    && e.body.optString("kind").matches("installing|error"), 60_000);
            assertNotNull("no outcome", last);
            assertEquals(String.valueOf(last.body), "installing", last.body.getString("kind"));
            assertEquals(1, p.app.getPackageManager().getPackageInstaller().getAllSessions().size());
        } finally {
            Control.apply(now);
        }
    }

    @Test
    public void e_settingsFollowATeamHideALeagueAndSwitchTheSound() throws Exception {
        Page p = page();
        // This test's App start-up upgrades its fresh settings first.
        p.drive(10_000, () -> Prefs.sp.getInt("schema", 1) == 6);
        JSONObject s = value(p.call("setFavorite", "{\"team\":{\"id\":\"12\",\"group\":\"nfl\",\"name\":\"Kansas City Chiefs\","
                + "\"short\":\"Chiefs\",\"abbr\":\"KC\",\"color\":\"e31837\"},\"on\":true}"));
        assertEquals("Kansas City Chiefs", s.getJSONArray("teams").getJSONObject(0).getString("name"));
        value(p.call("showLeague", "{\"league\":\"mlb\",\"on\":false}"));
        value(p.call("setSetting", "{\"name\":\"startupSound\",\"on\":false}"));
        assertEquals("Unknown setting.", p.call("setSetting", "{\"name\":\"bogus\",\"on\":false}").optString("error"));
        s = value(p.call("settings", ""));
        assertFalse(s.getBoolean("startupSound"));
        assertEquals(1, s.getJSONArray("teams").length());
        JSONArray leagues = s.getJSONArray("leagues");
        for (int i = 0; i < leagues.length(); i++)
            assertEquals(leagues.getJSONObject(i).getString("id"), !"mlb".equals(leagues.getJSONObject(i).getString("id")),
                    leagues.getJSONObject(i).getBoolean("shown"));
        // Kept where the rest of the app reads them: the sound is held, the league's games left out.
        assertFalse(Prefs.shown("mlb"));
        assertTrue(Prefs.favorite("nfl", "12"));
        StartupSound next = new StartupSound(org.robolectric.RuntimeEnvironment.getApplication(), true, true);
        for (long end = System.currentTimeMillis() + 5000; next.outcome == null && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertEquals("disabled", next.outcome);
    }

    @Test
    public void f_telemetryKeepsCountsAndUploadsTheLiveTrail() throws Exception {
        Page p = page();
        String me = Telemetry.id();
        JSONObject live = null;
        for (long end = System.currentTimeMillis() + 45_000; live == null && System.currentTimeMillis() < end; p.run(1000)) {
            JSONArray got = arrived("live");
            for (int i = 0; i < got.length(); i++) {
                JSONObject body = got.getJSONObject(i).getJSONObject("body");
                if (me.equals(body.optString("tv_id"))) live = body;
            }
        }
        assertNotNull("no live upload from " + me, live);
        assertEquals(2, live.getInt("v"));
        assertTrue(live.getJSONArray("events").length() > 0);
        // Counts are saved where the next start reads them.
        Telemetry.count("test.shell");
        Telemetry.run(Telemetry::flush);
        p.run(1000);
        assertTrue(Telemetry.sp.getString("counts", "").contains("\"test.shell\""));
    }

    @Test
    public void g_selfTestRunsItsStepsAndSaysWhatItFound() throws Exception {
        Page p = page();
        int from = p.events.size();
        JSONObject run = value(p.call("checkStart", "{\"steps\":[\"base\",\"machine\",\"network\"]}"));
        Page.Event done = p.await(from, e -> e.name.equals("checkDone"), 120_000);
        assertNotNull("checkDone", done);
        assertEquals(run.getInt("run"), done.body.getInt("run"));
        assertFalse(done.body.getBoolean("stopped"));
        assertTrue(done.body.getJSONArray("found").length() > 0);
        int steps = 0;
        for (Page.Event e : p.events.subList(from, p.events.size()))
            if (e.name.equals("checkStep") && "done".equals(e.body.optString("state"))) steps++;
        assertEquals(3, steps);
    }

    @Test
    public void h_problemReportIsMadeSentAndAcknowledged() throws Exception {
        Page p = page();
        JSONObject made = p.call("report", "{\"reasons\":[\"wont-play\"],\"labels\":[\"Streams won't start\"],"
                + "\"how\":{\"often\":\"once\",\"since\":\"today\",\"item\":\"\",\"note\":\"shell test\"},\"device\":\"phone\"}");
        assertTrue(made.optString("value").startsWith("DalneviaSports diagnostics"));
        int from = p.events.size();
        String code = p.call("sendReport", "").optString("value");
        assertTrue(code, code.matches("[A-Z0-9]{4,}"));
        Page.Event sent = p.await(from, e -> e.name.equals("reportSent"), 20_000);
        assertNotNull(sent);
        assertEquals(code, sent.body.getString("code"));
        JSONArray got = arrived("report");
        boolean there = false;
        for (int i = 0; i < got.length(); i++) there |= code.equals(got.getJSONObject(i).getJSONObject("body").optString("code"));
        assertTrue("the server has report " + code, there);
    }

    /** Runs last: the page it leaves is built over the fixes. */
    @Test
    public void z_webFixesAreFetchedCheckedAndServeTheRebuiltPage() throws Exception {
        Page p = page();
        byte[] css;
        try (InputStream in = p.app.getAssets().open("web/style.css")) { css = in.readAllBytes(); }
        String sha = Text.hex(MessageDigest.getInstance("SHA-256").digest(css));
        JSONObject doc = new JSONObject(Control.now.toString()).put("serial", Control.serial() + 1)
                .put("web", new JSONObject().put("build", 38).put("files", new JSONObject().put("style.css", sha)));
        assertTrue(Control.take(p.app, doc, doc.toString().getBytes(StandardCharsets.UTF_8), false));
        // Back in view, the app looks for the set, fetches it and checks each file's hash.
        p.controller.pause().stop();
        p.controller.restart().resume();
        assertTrue("the set is ready", p.drive(30_000, () -> WebFix.whole(p.activity) != null));
        String id = (String) WebFix.whole(p.activity).id;
        assertArrayEquals(css, Files.readAllBytes(new File(p.app.getFilesDir(), "webfix/" + id + "/style.css").toPath()));
        // The next time it comes into view the page is rebuilt over the fixes, on trial.
        android.webkit.WebView shipped = p.web;
        p.controller.pause().stop();
        p.controller.restart().resume();
        assertEquals(id, WebFix.inUse);
        // The new page coming up proves them.
        value(p.call("pageUp", ""));
        assertNotSame(shipped, p.web);
        assertEquals("https://appassets.androidplatform.net/index.html?form=phone&trial=1", shadowOf(p.web).getLastLoadedUrl());
        p.run(500);
        assertEquals(id, WebFix.store(p.app).getString("proven", ""));
    }
}
