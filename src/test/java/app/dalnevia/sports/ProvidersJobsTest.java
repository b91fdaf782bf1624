package app.dalnevia.sports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/**
 * Listings, stream resolving and checks as the program joins them, on one started app (Page) against the stand-in servers
 * and stubs/server/games.json: the sources' listings give a game its candidates, a candidate
 * resolves to the origin's playlist, and the background checks give the ready badges.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProvidersJobsTest {
    static final String LIVE = "nfl:401772101";
    static final String ORIGIN_CBS = "https://hls.stand-in.example/live/cbs/index.m3u8";
    static final String CDN_CBS = "https://api.cdnlivetv.tv/api/v1/channels/player/?name=cbs&code=us&user=cdnlivetv&plan=free";
    static Page page;

    /**
     * The one page of this class, up as the page brings it up, driven until the live game's badge is
     * "ok" (or two minutes): Robolectric drops the main looper's queue between test methods, so the
     * events a test reads are the ones seen here.
     */
    static Page page() throws Exception {
        if (page == null) {
            // As at a fresh start: no evidence and a home to build, though another test class started the app before.
            Verifier.games.clear();
            Verifier.working.clear();
            Verifier.dead.clear();
            Verifier.deferred.clear();
            Catalog.homeDirty = true;
            page = Page.start();
            page.call("pageUp", "");
            page.await(0, e -> "ready".equals(e.name) && LIVE.equals(e.body.optString("id"))
                    && "ok".equals(e.body.optString("state")), 120_000);
        }
        return page;
    }

    static JSONObject value(String method, String args) throws Exception {
        JSONObject answer = page().call(method, args);
        assertNotNull(method + " was not answered", answer);
        assertFalse(answer.optString("error"), answer.has("error"));
        return answer.optJSONObject("value");
    }

    static Candidate stream(String id) {
        for (Candidate c : Catalog.streams(LIVE, false)) if (c.id().equals(id)) return c;
        throw new AssertionError(id + " not among " + LIVE + "'s streams");
    }

    /** The CDNLive listing and the control document's M3U playlist both give the live game its CBS stream. */
    @Test
    public void a_listingsGiveTheGameCandidatesFromEverySource() throws Exception {
        JSONObject game = value("game", "{\"id\":\"" + LIVE + "\"}");
        assertTrue(game.optBoolean("hasStreamListings"));
        JSONArray list = game.getJSONArray("list");
        JSONObject fromList = null, fromCdn = null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.getJSONObject(i);
            if (s.optString("id").equals("extra|" + ORIGIN_CBS)) fromList = s;
            if (s.optString("id").equals("cdnlive|" + CDN_CBS)) fromCdn = s;
        }
        assertNotNull("playlist candidate in " + list, fromList);
        assertNotNull("cdnlive candidate in " + list, fromCdn);
        assertEquals(true, fromList.opt("hd"));
        assertEquals(2, game.optInt("streams"));
        assertEquals(7, stream("cdnlive|" + CDN_CBS).kind);
        assertEquals(1, stream("extra|" + ORIGIN_CBS).kind);
    }

    /** The listed CDNLive player page resolves to the origin's playlist, its best variant read, and probes playable. */
    @Test
    public void b_cdnlivePlayerResolvesToTheOriginPlaylist() throws Exception {
        Resolver.Playable playable = offMain(() -> Resolver.resolve(stream("cdnlive|" + CDN_CBS), null, true));
        assertEquals(ORIGIN_CBS, playable.url);
        assertEquals("cdnlive", playable.sessionProvider);
        assertTrue(playable.headers.get("Referer").startsWith("https://api.cdnlivetv.tv"));
        assertEquals(1080, playable.height);
        assertEquals(60f, playable.fps, 0.01);
        Resolver.probe(playable, true);
        assertTrue(playable.probeFailure, playable.probed);
        Resolver.requirePlayable(playable);
    }

    /** With no evidence to start from, the live game's badge turns "ok" and its answering stream is marked working. */
    @Test
    public void c_readyBadgeTurnsOkWhenAStreamAnswers() throws Exception {
        String states = "";
        for (Page.Event e : page().events)
            if ("ready".equals(e.name) && LIVE.equals(e.body.optString("id"))) states += e.body.optString("state") + " ";
        assertTrue(states, states.endsWith("ok "));
        JSONObject game = value("game", "{\"id\":\"" + LIVE + "\"}");
        assertEquals("ok", game.optString("ready"));
        JSONArray list = game.getJSONArray("list");
        boolean works = false;
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).optString("id").equals("extra|" + ORIGIN_CBS)) works = list.getJSONObject(i).optBoolean("works");
        assertTrue(works);
    }

    /** The verdict: "no" only when every stream is dead; one stream that answers the probe makes it "ok". */
    @Test
    public void d_gameIsNoOnlyWhenEveryStreamIsDead() throws Exception {
        page();
        ArrayList<Candidate> streams = Catalog.streams(LIVE, false);
        Candidate answering = stream("extra|" + ORIGIN_CBS);
        try {
            settle();
            for (Candidate c : streams) {
                Verifier.working.remove(c.id());
                Verifier.dead.put(c.id(), System.currentTimeMillis());
            }
            offMain(() -> Verifier.check(LIVE));
            assertEquals("no", Verifier.state(LIVE));
            settle();
            Verifier.dead.remove(answering.id());
            offMain(() -> Verifier.check(LIVE));
            assertEquals("ok", Verifier.state(LIVE));
            assertTrue(Verifier.works(answering));
        } finally {
            for (Candidate c : streams) Verifier.dead.remove(c.id());
        }
    }

    /** Runs work on a thread of its own, as the player and the checks do, while the page's main looper runs. */
    static <T> T offMain(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task, "offMain").start();
        page().drive(90_000, task::isDone);
        return task.get(1, TimeUnit.SECONDS);
    }

    /** Waits for the background checks to leave the queue, so that none races the one under test. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 600 && !Verifier.queued.isEmpty(); i++) Thread.sleep(100);
    }
}
