package app.dalnevia.sports;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayerImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (README "Start"): runs the app under Robolectric against the stand-in servers, then
 * plays the page from standard input, one call a line, "method [json arguments]", printing
 * "> call", "= value" or "! error", and "< name body" for each other event sent to the page.
 * An activity the Bridge starts (play, multiview, playClip) is built and driven until a picture
 * shows or a player is ready; "player:", "tile N:" and "clip:" lines tell what it reports ("player:
 * break" the break card). "sound:" tells how the startup sound ended, "page rebuilt:" a new page
 * MainActivity built, "stage:" what the launch stage told the app on a TV (-Dstart.tv=true).
 * Other lines: "# text" (printed), "sleep S", "wait NAME [S]" (for that event since the last
 * call), "back" (Back pressed on the started activity until it leaves), "agree" (the legal
 * notice's Agree), "link URL" (a VIEW intent to MainActivity), "join2 [CODE]" (a second device
 * joins the household, by default with the last code answered), "pair2" (a second device on the
 * home network; asked to pair, it tells its number, "pair2: number N", and says yes). In a call's
 * arguments "$pair2" stands for that device's id and "$session" for the pairing session last
 * answered or told to the page. Not a test: surefire's patterns don't match the name.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // so that a TV is set up before App is created
public class Start {
    static final long TIMEOUT = Long.getLong("start.timeout", 120) * 1000;
    /** Runs as a TV (./start --tv). */
    static final boolean TV = Boolean.getBoolean("start.tv");

    Page page;
    ActivityController<? extends Activity> started;
    String seen = "";
    /** Players listened to, and whether one has shown a picture since the last open. */
    final Set<ExoPlayerImpl> heard = Collections.newSetFromMap(new IdentityHashMap<>());
    boolean framed, ready, noticeShown, onBreak;
    /** The startup sound whose end was told, and the launch stage's last report told. */
    StartupSound soundTold;
    String stageTold = "";
    /** The household code of the last answer that gave one. */
    String code = "";
    /** The pairing session last answered or told to the page, and the id of pair2's device. */
    volatile String session = "", pair2 = "";
    /** Where "wait" looks from: the events since the last call, past those a wait already took. */
    int since;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        if (TV) Page.tv();
        page = Page.start();
        page.onEvent = e -> {
            if (!"answer".equals(e.name)) say("< " + e);
            if (e.body != null && e.body.has("session")) session = e.body.optString("session");
        };
        page.onStep = this::watch;
        page.onPage = () -> say("page rebuilt: " + page.web.getUrl());
        say("started: App up, MainActivity resumed, page " + page.web.getUrl());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            say(line.startsWith("#") ? line : "> " + line);
            if (line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            try {
                switch (parts[0]) {
                    case "sleep": page.run((long) (Double.parseDouble(rest) * 1000)); break;
                    case "wait": {
                        String[] w = rest.split("\\s+");
                        Page.Event e = page.await(since, x -> x.name.equals(w[0]),
                                w.length > 1 ? (long) (Double.parseDouble(w[1]) * 1000) : TIMEOUT);
                        if (e == null) say("! no " + w[0] + " event came");
                        else since = page.events.indexOf(e) + 1;
                        break;
                    }
                    case "back": back(); break;
                    case "agree": page.activity.legalDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); break;
                    case "join2": join2(rest.isEmpty() ? code : rest); break;
                    case "pair2": pair2(); break;
                    case "link": page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest))); break;
                    default: since = page.events.size(); call(parts[0], rest.replace("$pair2", pair2).replace("$session", session));
                }
            } catch (Exception e) {
                say("! " + e);
            }
        }
        back();
    }

    void call(String method, String args) throws Exception {
        JSONObject answer = page.call(method, args, TIMEOUT);
        if (answer == null) say("! no answer in " + TIMEOUT / 1000 + " s");
        else if (answer.has("error")) say("! " + answer.opt("error"));
        else say("= " + answer.opt("value"));
        JSONObject value = answer == null ? null : answer.optJSONObject("value");
        if (value != null && value.has("code")) code = value.optString("code");
        if (value != null && value.has("session")) session = value.optString("session");
        Intent next = shadowOf(page.activity).getNextStartedActivity();
        if (next != null) open(next);
    }

    /** Builds the activity the page's call started, the main one going to the background. */
    void open(Intent intent) throws Exception {
        back();
        framed = ready = onBreak = false;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> kind = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        say("started " + kind.getSimpleName() + " " + intent.getExtras());
        page.controller.pause();
        started = Robolectric.buildActivity(kind, intent).create().start().postCreate(null).resume().visible();
        page.controller.stop();
        watch();
        page.drive(TIMEOUT, () -> framed || ready || started.get().isFinishing());
        page.run(3000);
    }

    /** Presses Back on the started activity until it finishes, then the main one comes back. */
    void back() {
        if (started == null) return;
        Activity a = started.get();
        for (int i = 0; i < 5 && !a.isFinishing(); i++) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            page.run(300);
        }
        if (!a.isFinishing()) a.finish();
        say("back from " + a.getClass().getSimpleName());
        started.pause().stop().destroy();
        started = null;
        seen = "";
        page.controller.restart().resume();
        page.run(500);
    }

    /** Prints what the started activity shows and its players report, when it changes. */
    void watch() {
        AlertDialog notice = page.activity.legalDialog;
        if (notice != null && notice.isShowing() != noticeShown)
            say("legal notice " + ((noticeShown = notice.isShowing()) ? "shown" : "closed"));
        // What the launch stage told the app (a TV): shown (101), over (102), or that it can't be used
        MainActivity m = page.activity;
        String stage = !StageClient.usable ? "can't be used" : m.stage != null && m.splash == m.stage ? "shown"
                : stageTold.equals("shown") && m.stage == null ? "over" : stageTold;
        if (!stage.equals(stageTold)) say("stage: " + (stageTold = stage));
        StartupSound sound = m.sound;
        if (sound != null && sound != soundTold && sound.outcome != null)
            say("sound: " + (soundTold = sound).diagnostic().optString("outcome"));
        if (started == null) return;
        Activity a = started.get();
        String now = "";
        if (a instanceof PlayerActivity) {
            PlayerActivity p = (PlayerActivity) a;
            if (p.game != null) listen(p.game.player, "player");
            if (p.title != null) now = "player: title \"" + p.title.getText() + "\"  score \"" + p.score.getText()
                    + "\"  stream \"" + p.streamLine.getText() + "\""
                    + (p.status.getVisibility() == View.VISIBLE ? "  status \"" + p.statusText.getText() + "\"" : "")
                    + (p.toast.getVisibility() == View.VISIBLE ? "  note \"" + p.toast.getText() + "\"" : "");
            if (p.breakCard != null && (p.breakCard.getVisibility() == View.VISIBLE) != onBreak)
                say((onBreak = !onBreak) ? "player: break \"" + p.breakScore.getText() + "\"" : "player: break over");
        } else if (a instanceof MultiviewActivity) {
            for (MultiviewActivity.Tile t : ((MultiviewActivity) a).spots) {
                if (t == null) continue;
                if (t.game != null) listen(t.game.player, "tile " + t.spot);
                now += (now.isEmpty() ? "" : "\n") + "tile " + t.spot + ": \"" + t.posterTitle.getText() + "\" \""
                        + (t.poster.getVisibility() == View.VISIBLE ? t.posterState.getText() : t.label.getText()) + "\""
                        + (t.notice.getVisibility() == View.VISIBLE ? "  note \"" + t.notice.getText() + "\"" : "");
            }
        } else if (a instanceof ClipActivity && ((ClipActivity) a).player != null) {
            listen(((ClipActivity) a).player, "clip");
        }
        if (!now.equals(seen)) { seen = now; if (!now.isEmpty()) say(now); }
    }

    /** Prints a player's state, first frame, picture size and errors. */
    void listen(ExoPlayerImpl player, String who) {
        if (!heard.add(player)) return;
        Player.Listener told = new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                ready |= state == Player.STATE_READY;
                say(who + ": state " + new String[] {"?", "IDLE", "BUFFERING", "READY", "ENDED"}[state]);
            }
            @Override public void onRenderedFirstFrame() { framed = true; say(who + ": first frame"); }
            @Override public void onVideoSizeChanged(VideoSize size) { say(who + ": video " + size.width + "x" + size.height); }
            @Override public void onPlayerError(PlaybackException e) { say(who + ": error " + e.getMessage()); }
        };
        player.addListener(told);
        // What it did while the activity was built
        if (player.getPlaybackState() != Player.STATE_IDLE) told.onPlaybackStateChanged(player.getPlaybackState());
    }

    /** A second device of the household: the app's SyncCore on a store of its own joins with code. */
    void join2(String code) throws Exception {
        SyncCore other = new SyncCore(new SyncStore(new File(page.app.getFilesDir(), "second-device/sync")),
                new SyncApi(0), null, null);
        other.join(code, "Second device");
        say("= second device joined: " + other.listDevices());
    }

    /** A second device on the home network (Page.nearby): asked to pair, it tells its number and says yes. */
    void pair2() {
        Sync[] other = new Sync[1];
        other[0] = page.nearby("pair2", (name, body) -> {
            if (!"syncPair".equals(name) || !"number".equals(body.optString("state"))) return;
            say("pair2: number " + body.optString("number"));
            new Thread(() -> {
                try { other[0].call("syncPairAnswer", Qr.of("session", body.optString("session"), "yes", true)); }
                catch (Exception e) { say("! pair2: " + e); }
            }, "pair2").start();
        });
        pair2 = other[0].lanId;
        say("= second device on the network: " + pair2);
    }

    static void say(String s) {
        System.out.println(s);
        System.out.flush();
    }
}
