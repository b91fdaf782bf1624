package app.dalnevia.sports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource$InvalidResponseCodeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The rules playback rests on: failover in GamePlayer.PlayerListener (against the stand-in origin),
 * the audition's choice, MPEG-TS timestamp repair, CleanSource's bare retry and image unwrapping,
 * and the break cues BreakWatch's playlist parser reads.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    static final String ORIGIN = "https://hls.stand-in.example/live/";

    static final class Told implements GamePlayer.Ui {
        final List<String> notes = new ArrayList<>();
        @Override public void changed() {}
        @Override public void cover(boolean on) {}
        @Override public void info() {}
        @Override public void note(String s) { notes.add(s); }
        @Override public void say(String s) {}
    }

    static GamePlayer player(Told ui) throws Exception {
        assertTrue(App.up.await(60, TimeUnit.SECONDS));
        return new GamePlayer(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()),
                "nfl:401772101", null, true, 30_000, -1, false, ui);
    }

    static Candidate extra(String provider, String url) {
        Candidate c = new Candidate(1, provider, url);
        c.label = "CBS";
        return c;
    }

    /** Runs the main looper, its clock kept with real time, until done or ms have passed. */
    static boolean drive(long ms, BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) return false;
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else {
                Thread.sleep(10);
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            }
        }
        return true;
    }

    /**
     * Plays bad (then whatever failover chooses, the good CBS stream) and tells, after each error
     * the player heard while bad was current, what the failover state was.
     */
    static List<String> failover(GamePlayer g, Candidate bad, Told ui) throws Exception {
        Candidate good = extra("extra", ORIGIN + "cbs/index.m3u8");
        g.list = new ArrayList<>(Arrays.asList(bad, good));
        List<String> seen = new ArrayList<>();
        g.player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException e) {
                seen.add(g.current != bad ? "next" : (g.retriedEdge ? "edge" : "") + (g.retriedSame ? "+same" : "")
                        + "@" + g.attempt + " reopened " + g.reopened.size());
            }
        });
        g.next(false);
        boolean played = drive(30_000, () -> g.firstFrame);
        assertTrue("no picture after " + seen, played);
        assertSame(good, g.current);
        assertTrue(g.failedHere.contains(bad.id()));
        assertEquals(Arrays.asList("Switched to the next best stream"), ui.notes);
        g.release();
        return seen;
    }

    @Test
    public void a404IsRetriedAtTheLiveEdgeThenRefreshedOnceThenFailedOver() throws Exception {
        Told ui = new Told();
        GamePlayer g = player(ui);
        List<String> seen = failover(g, extra("gone", ORIGIN + "nfl-network/index.m3u8"), ui);
        // Edge retry; refresh (a new attempt, edge retry allowed again); edge retry; fail.
        assertEquals(Arrays.asList("edge@1 reopened 0", "+same@2 reopened 0", "edge+same@2 reopened 0", "next"), seen);
    }

    @Test
    public void aRefusedConnectionIsReopenedAtMostTwiceInTwoMinutes() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        Told ui = new Told();
        GamePlayer g = player(ui);
        // A reopen 150 s ago is out of the window.
        g.reopened.add(SystemClock.uptimeMillis() - 150_000);
        List<String> seen = failover(g, extra("refused", "https://hls.stand-in.example:" + port + "/live/cbs/index.m3u8"), ui);
        assertEquals(Arrays.asList("@1 reopened 1", "@1 reopened 2", "next"), seen);
    }

    static Resolver.Playable found(int height, long bitrate) {
        Resolver.Playable p = new Resolver.Playable(ORIGIN + "cbs/index.m3u8", new HashMap<>());
        p.height = height;
        p.bitrate = bitrate;
        return p;
    }

    /** One run of an audition over the candidates: answered of them answered, the first success firstAgo ms ago. */
    static boolean audition(GamePlayer g, List<Candidate> all, Map<Candidate, Resolver.Playable> found, int answered, long firstAgo) {
        boolean[] decided = new boolean[1];
        new GamePlayer.AuditionPick(g, decided, g.attempt, new int[]{answered}, new ArrayList<>(all), new HashMap<>(found),
                new long[]{SystemClock.uptimeMillis() - firstAgo}, 6000).run();
        return decided[0];
    }

    @Test
    public void theAuditionWaitsForA720pResultAndAnEarlierNearTieWins() throws Exception {
        GamePlayer g = player(new Told());
        Candidate a = extra("a", ORIGIN + "cbs/index.m3u8"), b = extra("b", ORIGIN + "cbs/index.m3u8"),
                c = extra("c", ORIGIN + "cbs/index.m3u8");
        List<Candidate> all = Arrays.asList(a, b, c);
        Map<Candidate, Resolver.Playable> found = new HashMap<>();
        // Only 540p after 3 s of 6: keep waiting for the others.
        found.put(a, found(540, 0));
        assertFalse(audition(g, all, found, 1, 3000));
        assertNull(g.current);
        // A 720p result: 2.5 s after the first success is enough; the better one plays, the other stays warm.
        found.put(b, found(720, 0));
        assertTrue(audition(g, all, found, 2, 3000));
        assertSame(b, g.current);
        assertTrue(g.warm.containsKey(a.id()));
        // All answered: a later one must beat the leader by more than 1.0 (here exactly 1.0).
        found.clear();
        found.put(a, found(1080, 0));
        found.put(b, found(1080, 100_000));
        assertTrue(audition(g, Arrays.asList(a, b), found, 2, 0));
        assertSame(a, g.current);
        g.release();
    }

    // ---- MPEG-TS: PAT, PMT (H.264 on 0x100, AAC on 0x101), three video and three audio PES

    static byte[] packet(int pid, byte[] payload) {
        byte[] p = new byte[188];
        Arrays.fill(p, (byte) 0xFF);
        p[0] = 0x47;
        p[1] = (byte) (0x40 | pid >> 8);
        p[2] = (byte) pid;
        p[3] = 0x10;
        System.arraycopy(payload, 0, p, 4, payload.length);
        return p;
    }

    static byte[] section(int table, int... body) {
        byte[] s = new byte[body.length + 8];
        s[1] = (byte) table;
        s[2] = (byte) (0xB0 | (body.length + 4) >> 8);
        s[3] = (byte) (body.length + 4);
        for (int i = 0; i < body.length; i++) s[4 + i] = (byte) body[i];
        int crc = -1;
        for (int i = 1; i < s.length - 4; i++) {
            crc ^= (s[i] & 0xff) << 24;
            for (int bit = 0; bit < 8; bit++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        for (int i = 0; i < 4; i++) s[s.length - 4 + i] = (byte) (crc >>> 24 - 8 * i);
        return s;
    }

    static byte[] pes(int stream, long pts) {
        return new byte[]{0, 0, 1, (byte) stream, 0, 0, (byte) 0x80, (byte) 0x80, 5, (byte) (0x21 | pts >> 29 & 0x0E),
                (byte) (pts >> 22), (byte) (pts >> 14 & 0xFE | 1), (byte) (pts >> 7), (byte) (pts << 1 & 0xFE | 1)};
    }

    static byte[] segment(long pts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(packet(0, section(0, 0, 1, 0xC1, 0, 0, 0, 1, 0xF0, 0x00)));
        out.write(packet(0x1000, section(2, 0, 1, 0xC1, 0, 0, 0xE1, 0, 0xF0, 0, 0x1B, 0xE1, 0x00, 0xF0, 0, 0x0F, 0xE1, 0x01, 0xF0, 0)));
        for (int i = 0; i < 3; i++) {
            out.write(packet(0x100, pes(0xE0, (pts + i * 3000) & 0x1ffffffffL)));
            out.write(packet(0x101, pes(0xC0, (pts + i * 1920) & 0x1ffffffffL)));
        }
        return out.toByteArray();
    }

    static long start(byte[] segment) {
        return Qr.scan(segment).videoStart;
    }

    @Test
    public void timestampRepairCarriesARestartedStreamOnByTheUsualStep() throws Exception {
        TsTimestampRepair.Session s = new TsTimestampRepair.Session();
        assertEquals(90_000, start(s.repair("a", segment(90_000))));
        assertEquals(630_000, start(s.repair("b", segment(630_000))));
        // The encoder restarted: the segment follows b by b's 6 s step, and so does the next one.
        byte[] c = s.repair("c", segment(5_000_000_000L));
        assertEquals(1_170_000, start(c));
        assertEquals(1_170_000, Qr.scan(c).audioStart);
        assertEquals(1_710_000, start(s.repair("d", segment(5_000_540_000L))));
        // A segment seen again keeps the offset it had.
        assertEquals(90_000, start(s.repair("a", segment(90_000))));
        // A 33-bit clock that wraps is no restart.
        TsTimestampRepair.Session wrap = new TsTimestampRepair.Session();
        wrap.repair("x", segment((1L << 33) - 180_000));
        assertEquals(180_000, start(wrap.repair("y", segment(180_000))));
    }

    /** An origin answering from bodies; with refuse set it answers that status to any request carrying headers. */
    static final class Origin implements DataSource {
        final Map<String, byte[]> bodies = new HashMap<>();
        final List<String> asked = new ArrayList<>();
        int refuse;
        byte[] data;
        Uri uri;
        int at;

        @Override public long open(DataSpec spec) throws IOException {
            boolean headers = !spec.httpRequestHeaders.isEmpty();
            asked.add(spec.uri + (headers ? " +headers" : ""));
            data = bodies.get(spec.uri.toString());
            if (headers && refuse != 0 || data == null) throw new HttpDataSource$InvalidResponseCodeException(data == null ? 404 : refuse);
            uri = spec.uri;
            at = 0;
            return data.length;
        }

        @Override public int read(byte[] buffer, int offset, int length) {
            if (at >= data.length) return C.RESULT_END_OF_INPUT;
            int n = Math.min(length, data.length - at);
            System.arraycopy(data, at, buffer, offset, n);
            at += n;
            return n;
        }

        @Override public Uri getUri() { return uri; }
        @Override public void close() {}
    }

    static byte[] read(DataSource source, String url) throws IOException {
        source.open(new DataSpec(Uri.parse(url)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) out.write(buffer, 0, n);
        source.close();
        return out.toByteArray();
    }

    @Test
    public void cleanSourceAsksBareWhereTheSiteHeadersAreRefused() throws Exception {
        HashMap<String, String> site = new HashMap<>();
        site.put("Referer", "https://embed.stand-in.example/");
        CleanSource.Factory f = new CleanSource.Factory(new DefaultHttpDataSource.Factory(), site, new TsTimestampRepair.Session());
        Origin o = new Origin();
        o.refuse = 403;
        String one = "https://cdn.stand-in.example/1.ts", two = "https://cdn.stand-in.example/2.ts";
        o.bodies.put(one, segment(90_000));
        o.bodies.put(two, segment(630_000));
        CleanSource source = new CleanSource(o, site, f.bare, f);
        assertArrayEquals(segment(90_000), read(source, one));
        assertTrue(f.bare.containsKey("cdn.stand-in.example"));
        read(source, two);
        assertEquals(Arrays.asList(one + " +headers", one, two), o.asked);
        // Other refusals are the player's to handle.
        o.asked.clear();
        String missing = "https://other.stand-in.example/3.ts";
        HttpDataSource$InvalidResponseCodeException e = assertThrows(HttpDataSource$InvalidResponseCodeException.class,
                () -> read(source, missing));
        assertEquals(404, e.responseCode);
        assertEquals(Arrays.asList(missing + " +headers"), o.asked);
    }

    @Test
    public void cleanSourceUnwrapsASegmentHiddenInAnImage() throws Exception {
        CleanSource.Factory f = new CleanSource.Factory(new DefaultHttpDataSource.Factory(), new HashMap<>(), new TsTimestampRepair.Session());
        Origin o = new Origin();
        String url = "https://cdn.stand-in.example/1.jpg";
        byte[] ts = segment(90_000), image = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 'J', 'F', 'I', 'F', 0};
        byte[] both = Arrays.copyOf(image, image.length + ts.length);
        System.arraycopy(ts, 0, both, image.length, ts.length);
        o.bodies.put(url, both);
        assertArrayEquals(ts, read(new CleanSource(o, f.site, f.bare, f), url));
        assertEquals(1, f.imageSegments.get());
        assertEquals(Set.of(url), f.images.keySet());
        assertEquals(Integer.valueOf(image.length), f.prefixes.get(url));
    }

    static final String SEGMENT = "#EXTINF:4.0,\nn.ts\n";

    /** The breaks open at the live edge after BreakWatch's parser read a media playlist with these tags. */
    static Set<Object> breaks(String... tags) throws Exception {
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:1\n" + SEGMENT);
        for (String tag : tags) text.append(tag).append('\n').append(SEGMENT);
        BreakWatch watch = new BreakWatch(new TsTimestampRepair.Session());
        watch.createPlaylistParser(null, null).parse(Uri.parse(ORIGIN + "x/720p.m3u8"),
                new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8)));
        return new HashSet<>(watch.open);
    }

    static String at(long ago) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date(System.currentTimeMillis() - ago));
    }

    @Test
    public void breakCuesOpenAndCloseABreak() throws Exception {
        assertEquals(Set.of("cue:1"), breaks("#EXT-X-CUE-OUT:30"));
        assertEquals(Set.of(), breaks("#EXT-X-CUE-OUT:30", "#EXT-X-CUE-IN"));
        assertEquals(Set.of(), breaks("#EXT-X-CUE-OUT:30", "#EXT-X-CUE-OUT-CONT:ElapsedTime=30,Duration=30"));
        assertEquals(Set.of("cue:1"), breaks("#EXT-X-CUE-OUT-CONT:ElapsedTime=12,Duration=30"));
        assertEquals(Set.of(), breaks("#EXT-X-CUE-OUT:900"));
        String out = "#EXT-X-DATERANGE:ID=\"b1\",START-DATE=\"" + at(10_000) + "\",DURATION=60,SCTE35-OUT=0xFC30";
        assertEquals(Set.of("range:b1"), breaks(out));
        assertEquals(Set.of(), breaks(out, "#EXT-X-DATERANGE:ID=\"b1\",START-DATE=\"" + at(2000) + "\",SCTE35-IN=0xFC30"));
        assertEquals(Set.of(), breaks("#EXT-X-DATERANGE:ID=\"b2\",START-DATE=\"" + at(120_000) + "\",DURATION=60,SCTE35-OUT=0xFC30"));
    }
}
