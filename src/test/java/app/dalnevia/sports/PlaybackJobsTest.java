package app.dalnevia.sports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Playback's jobs as the page starts them (play, multiview, playClip) against the stand-in
 * servers and stubs/server/games.json: the started activity is built from the intent the Bridge
 * sent, as Start does.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    static final String LIVE = "nfl:401772101", FROZEN = "ncaab:401830501",
            ACCN = "extra|https://hls.stand-in.example/live/accn/index.m3u8";
    static Page page;
    /**
     * The page's instrumentation: it records what the page's activity starts (each test method has
     * another, which Robolectric's public getNextStartedActivity reads).
     */
    static android.app.Instrumentation started;

    static void call(String method, String args) throws Exception {
        if (page == null) {
            page = Page.start();
            started = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
            page.call("pageUp", "");
        }
        JSONObject answer = page.call(method, args);
        assertNotNull(method + " was not answered", answer);
        assertFalse(answer.toString(), answer.has("error"));
    }

    static void until(String what, long ms, BooleanSupplier done) {
        assertTrue("no " + what, page.drive(ms, done));
    }

    /** Builds the activity the last call started (the main one going to the background). */
    static <T extends Activity> ActivityController<T> open(Class<T> kind) throws Exception {
        Method taken = ShadowInstrumentation.class.getDeclaredMethod("getNextStartedActivity");
        taken.setAccessible(true);
        Intent[] next = new Intent[1];
        until("activity started", 5000, () -> {
            try { return (next[0] = (Intent) taken.invoke(shadowOf(started))) != null; }
            catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        });
        assertEquals(kind.getName(), next[0].getComponent().getClassName());
        page.controller.pause();
        ActivityController<T> started = Robolectric.buildActivity(kind, next[0]).create().start().postCreate(null).resume().visible();
        page.controller.stop();
        return started;
    }

    /** Back pressed until the activity finishes; then it is destroyed and the main one comes back. */
    static void back(ActivityController<? extends Activity> started) {
        Activity a = started.get();
        for (int i = 0; i < 5 && !a.isFinishing(); i++) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            page.run(200);
        }
        assertTrue(a + " did not leave on Back", a.isFinishing());
        started.pause().stop().destroy();
        page.controller.restart().resume();
        page.run(300);
    }

    static String text(android.widget.TextView v) {
        return v.getText().toString();
    }

    @Test
    public void playShowsTheGameAndKeepsItsScoreAndBreakCard() throws Exception {
        call("play", "{\"game\":\"" + LIVE + "\"}");
        ActivityController<PlayerActivity> started = open(PlayerActivity.class);
        PlayerActivity p = started.get();
        GamePlayer g = p.game;
        until("picture", 30_000, () -> g.firstFrame);
        assertEquals("Kansas City Chiefs at Denver Broncos", text(p.title));
        assertEquals("17 - 13     8:41 - 3rd", text(p.score));
        assertTrue(text(p.streamLine), text(p.streamLine).matches("Stream [12]  ·  CBS  ·  1080p60"));
        assertEquals(View.GONE, p.status.getVisibility());
        // The other CBS listing is kept warm (by the audition, else 15 s later) for a fast switch.
        until("warm backup", 20_000, () -> g.warm.size() == 1);

        // The score poll reads ESPN's event again and shows it.
        Catalog.Entry before = g.entry;
        p.score.setText("");
        g.poller.run();
        until("score poll", 10_000, () -> g.entry != before);
        assertEquals("17 - 13     8:41 - 3rd", text(p.score));

        // A playlist announcing a break (read by the player's own playlist parsers) covers the
        // picture; the origin's next playlist has none, and the game comes back.
        String cue = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:1\n#EXTINF:4.0,\n1.ts\n#EXT-X-CUE-OUT:60\n#EXTINF:4.0,\n2.ts\n";
        g.breaks.createPlaylistParser(null, null).parse(Uri.parse("https://hls.stand-in.example/live/cbs/1080p.m3u8"),
                new ByteArrayInputStream(cue.getBytes(StandardCharsets.UTF_8)));
        until("break card", 3000, () -> p.breakCard.getVisibility() == View.VISIBLE);
        assertEquals("17 - 13", text(p.breakScore));
        until("game back", 15_000, () -> p.breakCard.getVisibility() == View.GONE);
        back(started);
    }

    @Test
    public void aPickedStreamThatFreezesFailsOverToTheNextOne() throws Exception {
        // The viewer picks the ACC Network listing, whose playlist stops advancing.
        call("play", new JSONObject().put("game", FROZEN).put("pick", ACCN).toString());
        ActivityController<PlayerActivity> started = open(PlayerActivity.class);
        PlayerActivity p = started.get();
        GamePlayer g = p.game;
        until("picture", 30_000, () -> g.firstFrame);
        Candidate first = g.current;
        assertEquals(ACCN, first.id());
        until("next stream", 40_000, () -> g.current != first && g.firstFrame);
        assertTrue(g.failedHere.contains(first.id()));
        assertEquals("Switched to the next best stream", text(p.toast));
        started.get().finish();
        started.pause().stop().destroy();
        assertTrue(g.destroyed);
        page.controller.restart().resume();
    }

    @Test
    public void backHandsTheGameToTheCornerAndItsTileHandsItBack() throws Exception {
        call("play", "{\"game\":\"" + LIVE + "\"}");
        ActivityController<PlayerActivity> started = open(PlayerActivity.class);
        GamePlayer g = started.get().game;
        until("picture", 30_000, () -> g.firstFrame);
        int from = page.events.size();
        back(started);
        Page.Event mini = page.await(from, e -> "mini".equals(e.name) && e.body.optBoolean("on"), 5000);
        assertNotNull("no mini event", mini);
        assertEquals(LIVE, mini.body.optString("id"));
        assertEquals("17 - 13", mini.body.optString("score"));
        assertTrue(mini.body.optBoolean("live"));
        assertSame(g, page.activity.mini.game);
        assertFalse(g.destroyed);

        int attempt = g.attempt;
        page.activity.mini.view.performClick();
        page.run(300);
        started = open(PlayerActivity.class);
        PlayerActivity p = started.get();
        assertSame(g, p.game);
        assertSame(p, g.ui);
        assertEquals(attempt, g.attempt);
        assertEquals("Kansas City Chiefs at Denver Broncos", text(p.title));
        assertTrue(page.events.stream().skip(from).anyMatch(e -> "mini".equals(e.name) && !e.body.optBoolean("on")));
        p.finish();
        started.pause().stop().destroy();
        assertTrue(g.destroyed);
        page.controller.restart().resume();
    }

    @Test
    public void multiviewPlaysEachGameInItsTile() throws Exception {
        call("multiview", "{\"ids\":[\"" + LIVE + "\",\"" + FROZEN + "\"]}");
        ActivityController<MultiviewActivity> started = open(MultiviewActivity.class);
        MultiviewActivity m = started.get();
        MultiviewActivity.Tile a = m.spots[0], b = m.spots[1];
        until("pictures", 30_000, () -> a.game.pictured && b.game.pictured);
        page.run(300);
        assertEquals(2, m.filled());
        assertEquals("Kansas City Chiefs at Denver Broncos   17 - 13", text(a.label));
        assertEquals("North Carolina Tar Heels at Duke Blue Devils   51 - 55", text(b.label));
        assertEquals(View.GONE, a.poster.getVisibility());
        assertEquals(View.GONE, b.poster.getVisibility());
        GamePlayer ga = a.game, gb = b.game;
        back(started);
        assertTrue(ga.destroyed && gb.destroyed);
    }

    @Test
    public void playClipSkipsAClipThatFailsAndPlaysTheNext() throws Exception {
        call("playClip", "{\"urls\":[\"https://hls.stand-in.example/vod/no-such-clip/index.m3u8\","
                + "\"https://hls.stand-in.example/vod/espn-44012301/index.m3u8\"],\"titles\":[\"Gone\",\"Eagles hold off Cowboys\"]}");
        ActivityController<ClipActivity> started = open(ClipActivity.class);
        ClipActivity c = started.get();
        until("second clip playing", 20_000, () -> c.player.isPlaying());
        assertEquals(1, c.player.getCurrentMediaItemIndex());
        assertEquals("Eagles hold off Cowboys", text(c.title));
        assertEquals("Clip 2 of 2", text(c.count));
        assertEquals(View.GONE, c.spinner.getVisibility());
        back(started);
    }
}
