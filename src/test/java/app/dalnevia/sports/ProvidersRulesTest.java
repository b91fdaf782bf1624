package app.dalnevia.sports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules listings, stream resolving and checks rest on, called on the first commit's classes
 * directly (against the stand-in servers where a rule fetches): listing parsers and recipes, CdnLive's allow-list and
 * source parts, HlsProbe's playlist and payload checks, resolve reuse, and Verifier's evidence.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersRulesTest {
    static final String ORIGIN = "https://hls.stand-in.example/live/";
    final JSONObject control = Control.now;

    @After
    public void restore() {
        Control.apply(control);
    }

    static Candidate.Feed titled(ArrayList<Candidate.Feed> feeds, String title) {
        for (Candidate.Feed f : feeds) if (f.title.equals(title)) return f;
        return null;
    }

    // ---- listings

    @Test
    public void cdnliveListsOnlineChannelsAndTheirEventChannels() throws Exception {
        Control.apply(new JSONObject());
        ArrayList<Candidate.Feed> feeds = Providers.read("cdnlive");
        assertNotNull(titled(feeds, "CBS"));
        assertTrue(titled(feeds, "CBS").channelList);
        assertNull("an offline channel is listed", titled(feeds, "NFL Network"));
        Candidate.Feed event = null;
        for (Candidate.Feed f : feeds) if ("Denver Broncos".equals(f.teamA)) event = f;
        assertNotNull(event);
        assertEquals("Kansas City Chiefs", event.teamB);
        assertEquals(1, event.streams.size());
        assertEquals("cbs", Uri.parse(event.streams.get(0).url).getQueryParameter("name"));
    }

    @Test
    public void m3uEntriesBecomeChannelFeeds() {
        ArrayList<Candidate.Feed> feeds = Providers.m3uText("extra", "#EXTM3U\n"
                + "#EXTINF:-1 tvg-name=\"Sports, East\" http-referrer=\"https://ref.example/\",Sports East (1080p)\n"
                + "#EXTVLCOPT:http-user-agent=Agent/1\nhttps://a.example/1.m3u8\n"
                + "https://a.example/orphan.m3u8\n#EXTINF:-1,Low (480p)\nhttps://a.example/2.m3u8\n");
        assertEquals(2, feeds.size());
        Candidate east = feeds.get(0).streams.get(0), low = feeds.get(1).streams.get(0);
        assertEquals("Sports East", feeds.get(0).title);
        assertEquals("Sports East (1080p)", east.channelName);
        assertEquals(1, east.kind);
        assertEquals(Boolean.TRUE, east.hd);
        assertEquals("https://ref.example/", east.referer);
        assertEquals("Agent/1", east.agent);
        assertEquals("https://a.example/2.m3u8", low.url);
        assertEquals(Boolean.FALSE, low.hd);
        assertNull(low.referer);
        assertNull(low.agent);
    }

    static final String M3U_ITEM = "#EXTINF:[^\\\\n]*,(?<title>[^\\\\n]+)\\\\n(?<link>\\\\S+)";

    static String htmlRecipe(String listing, String kind) {
        return "{\"listing\":\"" + listing + "\",\"format\":\"html\",\"kind\":\"" + kind + "\",\"item\":\"" + M3U_ITEM + "\"}";
    }

    @Test
    public void recipesGiveDirectOrPageKindsFromHttpsListings() throws Exception {
        String channels = "\"listing\":\"https://api.cdnlivetv.tv/api/v1/channels/\",\"items\":\"channels\",\"title\":\"name\",\"links\":\"url\"";
        Control.apply(new JSONObject("{\"recipes\":{"
                + "\"chan-page\":{" + channels + "},\"chan-direct\":{" + channels + ",\"kind\":\"direct\"},"
                + "\"ppv\":{" + channels + "},\"My Site\":{" + channels + "},"
                + "\"plain-http\":" + htmlRecipe("http://hls.stand-in.example/lists/channels.m3u", "DIRECT") + "}}"));
        assertEquals(Arrays.asList("chan-page", "chan-direct", "plain-http"), Providers.recipes());
        assertTrue(Providers.read("My Site").isEmpty());
        Candidate page = titled(Providers.read("chan-page"), "CBS").streams.get(0);
        assertEquals(7, page.kind);
        assertEquals("chan-page", page.provider);
        assertTrue(page.url, CdnLive.supports(page.url));
        assertEquals(1, titled(Providers.read("chan-direct"), "CBS").streams.get(0).kind);
        try {
            Providers.read("plain-http");
            fail("an http listing was read");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("https"));
        }
    }

    @Test
    public void recipeMirrorsStandInForTheListingHostAndBlockedHostsGiveNoStreams() throws Exception {
        String recipes = "\"recipes\":{\"moved\":" + htmlRecipe("https://gone.stand-in.example/lists/channels.m3u", "DIRECT")
                + ",\"moved-json\":{\"listing\":\"https://gone.stand-in.example/lists/channels.m3u\",\"links\":\"url\"}}";
        String sources = "\"sources\":{\"moved\":{\"mirrors\":[\"https://gone.stand-in.example\",\"http://hls.stand-in.example\"]},"
                + "\"moved-json\":{\"mirrors\":[\"https://hls.stand-in.example\"]}}";
        Control.apply(new JSONObject("{" + recipes + "," + sources + "}"));
        Candidate.Feed cbs = titled(Providers.read("moved"), "CBS (1080p)");
        assertNotNull(cbs);
        assertEquals(ORIGIN + "cbs/index.m3u8", cbs.streams.get(0).url);
        assertEquals(1, cbs.streams.get(0).kind);
        try {
            Providers.read("moved-json");
            fail("a playlist was read as a JSON listing");
        } catch (Exception expected) {
            assertTrue(expected.toString(), expected instanceof IOException && expected.getMessage().contains("not its listing"));
        }
        Control.apply(new JSONObject("{" + recipes + "," + sources + ",\"block\":[\"Stand-In.example\"]}"));
        assertTrue(Providers.read("moved").isEmpty());
    }

    // ---- CdnLive

    @Test
    public void cdnliveReadsOnlyItsOwnPlayerPages() {
        String path = "/api/v1/channels/player/?name=cbs";
        for (String host : new String[] {"api.cdnlivetv.tv", "cdnlivetv.tv", "API.cdnlivetv.is", "cdnlivetv.is"})
            assertTrue(host, CdnLive.supports("https://" + host + path));
        for (String url : new String[] {"http://api.cdnlivetv.tv" + path, "https://www.api.cdnlivetv.tv" + path,
                "https://api.cdnlivetv.tv.example.com" + path, "https://u@api.cdnlivetv.tv" + path,
                "https://api.cdnlivetv.tv" + path + "#x", "https://api.cdnlivetv.tv/api/v1/channels/?name=cbs", null})
            assertFalse(url, CdnLive.supports(url));
    }

    static String b64(String text) {
        return Base64.getUrlEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static String secret(String page) throws Exception {
        Method secret = CdnLive.class.getDeclaredMethod("secret", String.class, String.class);
        secret.setAccessible(true);
        try {
            return (String) secret.invoke(null, page, "src");
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void cdnliveSourceIsItsBase64PartsAndMustBeHttps() throws Exception {
        String tail = "live/cbs/index.m3u8?a=???";
        assertTrue(b64(tail).contains("_"));
        String parts = "var a = \"" + b64("https://hls.stand-in.example/") + "\";\nvar b = \"" + b64(tail) + "\";\n";
        assertEquals("https://hls.stand-in.example/" + tail, secret(parts + "var src = d(a)+d(b);"));
        assertNull(secret(parts + "var src = d(a)+d(c);"));
        assertNull(secret(parts + "var src = d(a)+'x';"));
        try {
            secret("var a = \"" + b64("http://hls.stand-in.example/x.m3u8") + "\";\nvar src = d(a);");
            fail("an http source was taken");
        } catch (IOException expected) {
        }
        StringBuilder many = new StringBuilder(parts + "var src = d(a)");
        for (int i = 0; i < 32; i++) many.append("+d(b)");
        try {
            secret(many + ";");
            fail("33 parts were put together");
        } catch (IOException expected) {
        }
    }

    // ---- HlsProbe

    static byte[] packet(int pid, boolean start, int... head) {
        byte[] p = new byte[188];
        Arrays.fill(p, (byte) 0xff);
        p[0] = 0x47;
        p[1] = (byte) ((start ? 0x40 : 0) | pid >> 8);
        p[2] = (byte) pid;
        p[3] = 0x10;
        for (int i = 0; i < head.length; i++) p[4 + i] = (byte) head[i];
        return p;
    }

    static final int[] PES = {0, 0, 1, 0xe0, 0, 0, 0x80, 0x80, 5};

    /** lead junk bytes, then pes PES starts, then plain packets up to eight, then the extra packets. */
    static byte[] ts(int lead, int pes, byte[]... extra) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(new byte[lead], 0, lead);
        for (int i = 0; i < Math.max(8, pes); i++) out.write(packet(0x100, i < pes, PES), 0, 188);
        for (byte[] p : extra) out.write(p, 0, 188);
        return out.toByteArray();
    }

    @Test
    public void segmentsAreVideoOnlyWithSyncBytesAndCleanPesStarts() {
        HlsProbe.Result good = HlsProbe.payload(ts(5, 1));
        assertTrue(good.checked);
        assertFalse(good.broken);
        assertEquals(0x47, good.video[0]);
        assertEquals(8 * 188, good.video.length);
        byte[] seven = Arrays.copyOf(ts(0, 1), 7 * 188);
        assertFalse("seven sync bytes pass as TS", HlsProbe.payload(seven).checked);
        byte[] errored = packet(0x100, false);
        errored[1] |= (byte) 0x80;
        assertTrue("1 suspect in 10 PES starts", HlsProbe.payload(ts(0, 10, errored)).broken);
        assertFalse("1 suspect in 11 PES starts", HlsProbe.payload(ts(0, 11, errored)).broken);
        byte[] noPes = ts(0, 0, packet(0x100, true, 0x12, 0x34));
        assertTrue("a unit start without PES header", HlsProbe.payload(noPes).broken);
        HlsProbe.Result psiOnly = HlsProbe.payload(ts(0, 0, packet(0x1000, true, 0, 2, 0xb0)));
        assertFalse(psiOnly.checked);
        assertFalse(psiOnly.broken);
        byte[] fmp4 = {0, 0, 0, 16, 'm', 'o', 'o', 'f', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 'm', 'd', 'a', 't', 1};
        assertTrue(HlsProbe.payload(fmp4).checked);
        assertFalse(HlsProbe.payload("<html>not video</html>".getBytes(StandardCharsets.US_ASCII)).checked);
    }

    static HlsProbe.Result check(String url, String body) throws Exception {
        return HlsProbe.check(url, new HashMap<>(), body, () -> false, true, true);
    }

    @Test
    public void playlistsMustBeHlsAndTheTallestVariantIsChecked() throws Exception {
        HlsProbe.Result page = check(ORIGIN + "cbs/index.m3u8", "<!DOCTYPE html><html></html>");
        assertTrue(page.refused);
        assertFalse(page.checked);
        String master = "\uFEFF#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=99999999,RESOLUTION=1280x720\n720p.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1,RESOLUTION=1920x1080\n1080p.m3u8\n";
        HlsProbe.Result best = check(ORIGIN + "cbs/index.m3u8", master);
        assertTrue(best.reason, best.checked);
        assertEquals(1080, Resolver.tsHeight(best.video));
        String media = "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n";
        assertFalse(check(ORIGIN + "cbs/720p.m3u8", media + "#EXT-X-GAP\n#EXTINF:4,\n720p/1.ts\n").checked);
        assertFalse(check(ORIGIN + "cbs/720p.m3u8", media + "#EXT-X-BYTERANGE:100@0\n#EXTINF:4,\n720p/1.ts\n").checked);
        assertFalse(check(ORIGIN + "cbs/720p.m3u8", media + "#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"k\"\n#EXTINF:4,\n720p/1.ts\n").checked);
        assertFalse(check(ORIGIN + "cbs/index.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\n").checked);
    }

    /** The games file's accn playlist stands still: one check sees a valid live window, so it passes. */
    @Test
    public void originStreamsAreCheckedAndARefusingOneIsRefused() throws Exception {
        HlsProbe.Result frozen = check(ORIGIN + "accn/index.m3u8", null);
        assertTrue(frozen.reason, frozen.checked);
        assertFalse(frozen.broken);
        assertEquals(720, Resolver.tsHeight(frozen.video));
        Resolver.Playable gone = new Resolver.Playable(ORIGIN + "nfl-network/index.m3u8", Resolver.headers(null, null));
        Resolver.probe(gone, true);
        assertTrue(gone.probeFailure, gone.refused);
        assertFalse(gone.probed);
        try {
            Resolver.requirePlayable(gone);
            fail("a refused stream passed");
        } catch (Exception expected) {
            assertTrue(expected instanceof Resolver.Unplayable);
        }
    }

    // ---- resolve

    @Test
    public void resolveReusesARecentResultUnlessAskedFresh() throws Exception {
        Candidate cbs = new Candidate(1, "rules", ORIGIN + "cbs/index.m3u8");
        Resolver.Playable first = Resolver.resolve(cbs, null, true);
        assertEquals(1080, first.height);
        assertSame(first, Resolver.resolve(cbs, null, false));
        assertNotSame(first, Resolver.resolve(cbs, null, true));
    }

    // ---- Verifier

    @Test
    public void evidenceHoldsForItsWindowAndGivesTheState() {
        long now = System.currentTimeMillis(), okFor = Verifier.okFor(), deadFor = Verifier.deadFor();
        Candidate c = new Candidate(1, "rules", "https://a.example/evidence.m3u8");
        String game = "rules:evidence";
        try {
            Verifier.working.put(c.id(), now - okFor + 5000);
            assertTrue(Verifier.works(c));
            Verifier.working.put(c.id(), now - okFor - 1);
            assertFalse(Verifier.works(c));
            Verifier.dead.put(c.id(), now - deadFor + 5000);
            assertTrue(Verifier.dead(c));
            Verifier.dead.put(c.id(), now - deadFor - 1);
            assertFalse(Verifier.dead(c));
            assertEquals("unknown", Verifier.state(game));
            Verifier.queued.add(game);
            assertEquals("checking", Verifier.state(game));
            Verifier.games.put(game, new Verifier.Result(now, false));
            assertEquals("no", Verifier.state(game));
            assertTrue("a no is checked again", Verifier.due(game));
            Verifier.games.put(game, new Verifier.Result(now - okFor / 2 + 5000, true));
            assertEquals("ok", Verifier.state(game));
            assertFalse("a young ok is checked again", Verifier.due(game));
            Verifier.games.put(game, new Verifier.Result(now - okFor / 2 - 1, true));
            assertTrue("an ok past half its life is renewed", Verifier.due(game));
            Verifier.deferred.put(game, now + 60000);
            assertFalse(Verifier.due(game));
            Verifier.games.put(game, new Verifier.Result(now - okFor - 1, true));
            assertEquals("checking", Verifier.state(game));
        } finally {
            Verifier.working.remove(c.id());
            Verifier.dead.remove(c.id());
            Verifier.games.remove(game);
            Verifier.queued.remove(game);
            Verifier.deferred.remove(game);
        }
    }

    @Test
    public void sweepDropsAgedEvidenceOnly() {
        long now = System.currentTimeMillis(), okFor = Verifier.okFor(), deadFor = Verifier.deadFor();
        String[] ids = {"rules|young", "rules|old"};
        try {
            Verifier.games.put(ids[0], new Verifier.Result(now - 2 * okFor + 5000, true));
            Verifier.games.put(ids[1], new Verifier.Result(now - 2 * okFor - 1, true));
            Verifier.working.put(ids[0], now - okFor + 5000);
            Verifier.working.put(ids[1], now - okFor - 1);
            Verifier.dead.put(ids[0], now - deadFor + 5000);
            Verifier.dead.put(ids[1], now - deadFor - 1);
            Verifier.sweep();
            boolean[] kept = {Verifier.games.containsKey(ids[0]), Verifier.games.containsKey(ids[1]),
                    Verifier.working.containsKey(ids[0]), Verifier.working.containsKey(ids[1]),
                    Verifier.dead.containsKey(ids[0]), Verifier.dead.containsKey(ids[1])};
            assertArrayEquals(new boolean[] {true, false, true, false, true, false}, kept);
        } finally {
            for (String id : ids) {
                Verifier.games.remove(id);
                Verifier.working.remove(id);
                Verifier.dead.remove(id);
            }
        }
    }

    @Test
    public void aCheckRecordsWorkingOrDeadUnlessCalledOffOrOvertaken() throws Exception {
        Candidate live = new Candidate(1, "rules", ORIGIN + "cbs/index.m3u8");
        Candidate gone = new Candidate(1, "rules", ORIGIN + "nfl-network/index.m3u8");
        try {
            assertEquals(Boolean.TRUE, Verifier.tryOne(live, null, new AtomicBoolean(), Verifier.streamRevision(live)));
            assertTrue(Verifier.works(live));
            assertEquals(Boolean.FALSE, Verifier.tryOne(gone, null, new AtomicBoolean(), Verifier.streamRevision(gone)));
            assertTrue(Verifier.dead(gone));
            Verifier.dead.remove(gone.id());
            assertEquals(Boolean.FALSE, Verifier.tryOne(gone, null, new AtomicBoolean(true), Verifier.streamRevision(gone)));
            assertFalse("called off, yet recorded", Verifier.dead(gone));
            assertEquals(Boolean.FALSE, Verifier.tryOne(gone, null, new AtomicBoolean(), Verifier.streamRevision(gone) - 1));
            assertFalse("overtaken, yet recorded", Verifier.dead(gone));
            assertTrue(Verifier.works(live));
        } finally {
            for (Candidate c : new Candidate[] {live, gone}) {
                Verifier.working.remove(c.id());
                Verifier.dead.remove(c.id());
            }
        }
    }
}
