package app.dalnevia.sports;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The page's door to the app, added to the WebView as "DalneviaNative". Page calls arrive on the
 * WebView's JavaBridge thread; events go back through {@link #emit}. Its hooks into Control,
 * Catalog, Verifier, Diagnostics, UpdateRun and Sync are set here and cleared by
 * MainActivity.dropWeb.
 *
 * Every page call has the same form, method(id, args): args is a JSON object as text (may be
 * empty), and the call is answered once with the event "answer" {id, value} or {id, error}; a
 * call with an empty id is not answered.
 * Blocking work runs on quick (home, settings), paged (the page's reads), io (network jobs,
 * sync, report, update) or checks (the self-test); the smallest calls answer at once.
 */
public final class Bridge {
    public final MainActivity activity;
    public final WebView web;
    /** Set under the bridge's lock when the page is dropped; nothing is sent after it. */
    public volatile boolean closed;
    public final Handler main = new Handler(Looper.getMainLooper());
    /** Bumped on drop, so clip work started for an older page is ignored. */
    public final AtomicInteger clipGeneration = new AtomicInteger();

    /** Tells the page a new control file took effect. */
    public final Runnable onControl;
    /** Tells the page a newer version is offered. */
    public final LongConsumer onRelease;
    /** Tells the page the home slate is ready. */
    public final Runnable homeReady;
    /** Tells the page a game's streams were checked. */
    public final Consumer<String> ready;
    /** Tells the page a held problem report went out, with its code. */
    public final Consumer<String> reportGone;
    /** Update progress and errors from UpdateRun. */
    public final PageListener updates;
    public final Sync sync;
    /** Sync's events, passed on as they are. */
    public final PageListener syncEvents;

    public final ExecutorService io, quick, paged, checks;

    public Bridge(MainActivity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        io = Executors.newCachedThreadPool(App.quiet("dalnevia-bridge-io"));
        quick = Executors.newSingleThreadExecutor(App.quiet("dalnevia-bridge-quick"));
        paged = Executors.newSingleThreadExecutor(App.quiet("dalnevia-bridge-paged"));
        checks = Executors.newSingleThreadExecutor(App.quiet("dalnevia-bridge-verify"));

        onControl = () -> emit(controlNow(), "control");
        onRelease = code -> emit(Qr.of("kind", "available", "code", code), "update");
        homeReady = () -> emit(null, "home");
        ready = id -> emit(Qr.of("id", id, "state", Verifier.state(id)), "ready");
        reportGone = code -> emit(Qr.of("code", code), "reportSent");
        updates = (name, body) -> emit(body, name);
        syncEvents = (name, body) -> emit(body, name);
        sync = Sync.get(activity);

        Control.listeners.add(onControl);
        Control.releaseListeners.add(onRelease);
        Catalog.homeListeners.add(homeReady);
        Verifier.listener = ready;
        Diagnostics.delivered = reportGone;
        synchronized (UpdateRun.unheard) {
            UpdateRun.page = updates;
        }
        sync.page = syncEvents;
    }

    /**
     * Sends one event to the page: window.DalneviaPage.on(name, body). Any thread; body may be
     * null. Does nothing once the bridge is closed.
     */
    public void emit(JSONObject body, String name) {
        if (closed || name == null) return;
        // U+2028/2029 are legal in JSON but end a line in older JavaScript engines.
        final String script = "window.DalneviaPage&&DalneviaPage.on(" + JSONObject.quote(name) + ","
                + (body == null ? "null" : body.toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029"))
                + ")";
        main.post(new SyncUiTask(this, (Runnable) () -> web.evaluateJavascript(script, null), 6));
    }

    /** Runs r on the main thread after ms, unless the bridge is closed by then. */
    public void postDelayed(Runnable r, long ms) {
        main.postDelayed(new SyncUiTask(this, r, 6), ms);
    }

    /** Four seconds after the lift: a held problem report goes out. */
    public void afterLift() {
        io.execute(Diagnostics::sendHeld);
    }

    /** Nine seconds after the lift: the control file is checked once more. */
    public void settled() {
        final android.content.Context app = activity.getApplicationContext();
        io.execute(() -> Control.refresh(app));
    }

    /** On each resume, off the main thread: the WebView draws a fresh frame after coming back. */
    public void kickPostFrame() {
        if (!closed) web.postInvalidate();
    }

    // ---------------------------------------------------------------- the page's calls

    /** The page's calls' work; throws with a message for the page. */
    public interface Job {
        Object run(JSONObject args) throws Exception;
    }

    /** Runs job with the parsed args on on (inline when null) and answers the page with id. */
    public void answer(ExecutorService on, String id, String args, Job job) {
        Runnable work = () -> {
            JSONObject out;
            try {
                JSONObject a = args == null || args.trim().isEmpty() ? new JSONObject() : new JSONObject(args);
                out = Qr.of("id", id, "value", job.run(a));
            } catch (Throwable e) {
                String why = e.getMessage();
                out = Qr.of("id", id, "error", why == null || why.isEmpty() ? e.getClass().getSimpleName() : why);
            }
            if (id != null && !id.isEmpty()) emit(out, "answer");
        };
        if (on == null) { work.run(); return; }
        try {
            on.execute(work);
        } catch (RejectedExecutionException closedAlready) {
            // the page is being dropped; nothing is answered
        }
    }

    /** Runs r on the main thread unless the bridge is closed by then. */
    public void onMain(Runnable r) {
        main.post(new SyncUiTask(this, r, 6));
    }

    /** The page has drawn its first state: lift the cover, prove the fixes it runs on, open the listings. */
    @JavascriptInterface
    public void pageUp(String id, String args) {
        answer(null, id, args, a -> {
            onMain(() -> {
                boolean first = !activity.pageUp;
                activity.pageUp = true;
                WebFix.Fixes fixes = activity.pageFixes;
                if (first && fixes != null) {
                    Context app = activity.getApplicationContext();
                    SharedPreferences store = WebFix.store(app);
                    store.edit().putString("proven", (String) fixes.id).remove("trying").remove("tries").apply();
                    new SyncUiTask(app, fixes, 18).run();
                }
                // A page built after the lift (a rebuilt renderer) is told at once.
                if (first && activity.splash == null) {
                    emit(null, "lifted");
                    sync.lifted();
                }
                activity.appReady();
            });
            Catalog.modulesReady();
            io.execute(Catalog::refreshDue);
            return Qr.of("form", activity.form, "insets", activity.insets());
        });
    }

    /** The screen the page shows now, {name}: frame counts go to its slot. */
    @JavascriptInterface
    public void screen(String id, String args) {
        answer(null, id, args, a -> {
            String name = a.optString("name", "home");
            activity.screen = name;
            activity.screenSlot = Recent.slot(name);
            return null;
        });
    }

    /** One key's lag, {ms}: from the key to the page's next frame. */
    @JavascriptInterface
    public void keyLag(String id, String args) {
        answer(null, id, args, a -> { Qr.keyLag(a.optLong("ms")); return null; });
    }

    /** The home slate, {seen: highlightsRev held or absent}. */
    @JavascriptInterface
    public void home(String id, String args) {
        answer(quick, id, args, a -> Catalog.answer(a.has("seen") && !a.isNull("seen") ? a.optInt("seen") : null));
    }

    /** The home saved on disk, or null. */
    @JavascriptInterface
    public void savedHome(String id, String args) {
        answer(quick, id, args, a -> Catalog.savedHome());
    }

    /** Today's and live game counts per league. */
    @JavascriptInterface
    public void homeCounts(String id, String args) {
        answer(quick, id, args, a -> Catalog.homeCounts());
    }

    /** Scoreboards, listings and highlights read again where due. */
    @JavascriptInterface
    public void refresh(String id, String args) {
        answer(io, id, args, a -> { Catalog.refreshDue(); return null; });
    }

    /** Keeps listings from being re-read while held, {hold}; each hold is let go once. */
    @JavascriptInterface
    public void holdListings(String id, String args) {
        answer(null, id, args, a -> { Catalog.holdListings(a.optBoolean("hold")); return null; });
    }

    /** One day's games, {offset}: the remembered day while it stands, else read now. */
    @JavascriptInterface
    public void schedule(String id, String args) {
        answer(paged, id, args, a -> {
            int offset = a.optInt("offset");
            JSONObject day = Catalog.scheduleNow(offset);
            return day != null ? day : Catalog.remember(offset, Catalog.day(offset, null, false, null));
        });
    }

    /** A league's week, {id}. */
    @JavascriptInterface
    public void sport(String id, String args) {
        answer(paged, id, args, a -> Catalog.sport(a.optString("id")));
    }

    /** One game with its ranked streams, {id}; null when unknown. */
    @JavascriptInterface
    public void game(String id, String args) {
        answer(paged, id, args, a -> Catalog.game(a.optString("id")));
    }

    /** A league's teams, {group}. */
    @JavascriptInterface
    public void teams(String id, String args) {
        answer(paged, id, args, a -> {
            Sports.Group group = Sports.get(a.optString("group"));
            if (group == null) throw new IllegalArgumentException("That league isn't known.");
            return Teams.browse(group);
        });
    }

    /** Teams of the shown leagues matching {q}. */
    @JavascriptInterface
    public void searchTeams(String id, String args) {
        answer(io, id, args, a -> Teams.search(a.optString("q")));
    }

    /** Recent finished games with their highlights. */
    @JavascriptInterface
    public void highlights(String id, String args) {
        answer(paged, id, args, a -> Highlights.latest());
    }

    /** A game's clips and story, {id}. */
    @JavascriptInterface
    public void gameHighlights(String id, String args) {
        answer(paged, id, args, a -> Highlights.game(a.optString("id")));
    }

    /** A game's full highlights and condensed game, {id, fresh} -> {items, more}. */
    @JavascriptInterface
    public void fullHighlights(String id, String args) {
        answer(io, id, args, a -> {
            String game = a.optString("id");
            Object items = new SyncCall(game, Qr.of("fresh", a.optBoolean("fresh")), 1).call();
            return Qr.of("items", items, "more", FullHighlights.more(game));
        });
    }

    /**
     * A highlight item made playable, {kind, ok|video|url, title} -> {url, title}: "ok" through
     * Condensed.clip, "tube" through Tube.play, "page" by opening the page hidden (with the hosts
     * FullHighlights.permit lets through); "play" items already carry hls or mp4.
     */
    @JavascriptInterface
    public void clip(String id, String args) {
        answer(io, id, args, a -> {
            String kind = a.optString("kind"), title = a.optString("title");
            String url;
            if ("ok".equals(kind)) {
                JSONObject c = Condensed.clip(a.optString("ok"), title);
                url = c.optString("hls", c.optString("mp4"));
            } else if ("tube".equals(kind)) {
                url = Tube.play(a.optString("video")).hls;
            } else if ("page".equals(kind)) {
                String page = a.optString("url");
                url = Sniffer.sniff(activity.pages, page, page, 20000, FullHighlights.permit(page),
                        Collections.emptySet(), null).url;
            } else {
                url = a.optString("hls", a.optString("mp4"));
            }
            if (url == null || url.isEmpty()) throw new Exception("This video can't be played here.");
            return Qr.of("url", url, "title", title);
        });
    }

    /** Plays clips, {urls, titles?, at?}. */
    @JavascriptInterface
    public void playClip(String id, String args) {
        answer(null, id, args, a -> {
            Intent intent = new Intent(activity, ClipActivity.class).putExtra("urls", strings(a.optJSONArray("urls")));
            if (a.has("titles")) intent.putExtra("titles", strings(a.optJSONArray("titles")));
            if (a.has("at")) intent.putExtra("at", a.optInt("at"));
            main.post(new SyncUiTask(this, intent, 3));
            return null;
        });
    }

    /** The league video shelves, {cached}. */
    @JavascriptInterface
    public void videos(String id, String args) {
        answer(paged, id, args, a -> LeagueVideos.rows(a.optBoolean("cached")));
    }

    /** Plays a game, {game, pick?}. */
    @JavascriptInterface
    public void play(String id, String args) {
        answer(null, id, args, a -> {
            Intent intent = new Intent(activity, PlayerActivity.class).putExtra("id", a.optString("game"));
            if (!a.optString("pick").isEmpty()) intent.putExtra("pick", a.optString("pick"));
            onMain(() -> {
                activity.willPlay();
                activity.startActivity(intent);
            });
            return null;
        });
    }

    /** Several games at once, {ids}. */
    @JavascriptInterface
    public void multiview(String id, String args) {
        answer(null, id, args, a -> { onMain(new SyncUiTask(this, strings(a.optJSONArray("ids")), 4)); return null; });
    }

    /** Settings: Prefs.all() and the leagues, [{id, name, sport, teams, shown}]. */
    @JavascriptInterface
    public void settings(String id, String args) {
        answer(quick, id, args, a -> settingsNow());
    }

    /** Follows or drops a team, {team, on}. */
    @JavascriptInterface
    public void setFavorite(String id, String args) {
        answer(quick, id, args, a -> { Prefs.setFavorite(a.optJSONObject("team"), a.optBoolean("on")); return settingsNow(); });
    }

    /** Shows or hides a league, {league, on}. */
    @JavascriptInterface
    public void showLeague(String id, String args) {
        answer(quick, id, args, a -> { Prefs.show(a.optString("league"), a.optBoolean("on")); return settingsNow(); });
    }

    /** One toggle, {name, on}: a Prefs.SETTINGS name or startupSound. */
    @JavascriptInterface
    public void setSetting(String id, String args) {
        answer(quick, id, args, a -> {
            String name = a.optString("name");
            boolean known = "startupSound".equals(name);
            for (String s : Prefs.SETTINGS) known |= s.equals(name);
            if (!known) throw new IllegalArgumentException("Unknown setting.");
            synchronized (Prefs.EDIT) {
                ++Prefs.revision;
                Prefs.sp.edit().putBoolean(name, a.optBoolean("on")).apply();
            }
            return settingsNow();
        });
    }

    /** One household sync request, {name, body}: Sync.call. */
    @JavascriptInterface
    public void sync(String id, String args) {
        answer(io, id, args, a -> {
            JSONObject body = a.optJSONObject("body");
            return sync.call(a.optString("name"), body == null ? new JSONObject() : body);
        });
    }

    /** Starts the self-test, {steps} -> {run, steps}; progress comes as checkStep and checkDone. */
    @JavascriptInterface
    public void checkStart(String id, String args) {
        answer(checks, id, args, a -> {
            JSONArray steps = a.optJSONArray("steps");
            return Diagnostics.checkStart(activity, this, steps == null ? new JSONArray() : steps);
        });
    }

    /** Stops the self-test, {run} (0: whichever runs). */
    @JavascriptInterface
    public void checkStop(String id, String args) {
        answer(null, id, args, a -> { Diagnostics.checkStop(a.optInt("run")); return null; });
    }

    /** The page's answer to a checkStep in state "page", {run, step, answer}. */
    @JavascriptInterface
    public void checkAnswer(String id, String args) {
        answer(null, id, args, a -> {
            Diagnostics.checkAnswer(a.optInt("run"), a.optString("step", null), a.optJSONObject("answer"));
            return null;
        });
    }

    /** Builds a problem report from the page's form and returns its text. */
    @JavascriptInterface
    public void report(String id, String args) {
        answer(io, id, args, Diagnostics::make);
    }

    /** Sends the report made last; its code, or null when none was made. */
    @JavascriptInterface
    public void sendReport(String id, String args) {
        answer(io, id, args, a -> Diagnostics.send());
    }

    /** The control file's messages and requests, its notice and summary, and an offered update. */
    @JavascriptInterface
    public void control(String id, String args) {
        answer(quick, id, args, a -> controlNow());
    }

    /** Installs the offered update -> {started, offer}; progress comes as update events. */
    @JavascriptInterface
    public void update(String id, String args) {
        answer(io, id, args, a -> {
            Context app = activity.getApplicationContext();
            Text.Names offer = UpdateRun.offered(app);
            if (offer == null) throw new Exception("There's no newer version right now.");
            return Qr.of("started", UpdateRun.start(app, offer), "offer", offer.json());
        });
    }

    public JSONObject controlNow() {
        Text.Names offer = UpdateRun.offered(activity.getApplicationContext());
        JSONObject live = Control.live;
        return Qr.of("summary", Control.summary(), "notice", Control.notice,
                "messages", Control.current(live.optJSONArray("messages"), true),
                "requests", Control.current(live.optJSONArray("requests"), false),
                "update", offer == null ? null : offer.json());
    }

    public static JSONObject settingsNow() {
        JSONObject all = Prefs.all();
        JSONArray leagues = new JSONArray();
        for (Sports.Group g : Sports.ALL)
            leagues.put(Qr.of("id", g.id, "name", g.name, "sport", g.sport, "teams", g.teams, "shown", Prefs.shown(g.id)));
        Qr.put(all, "leagues", leagues);
        return all;
    }

    public static String[] strings(JSONArray list) {
        String[] out = new String[list == null ? 0 : list.length()];
        for (int i = 0; i < out.length; i++) out[i] = list.optString(i);
        return out;
    }
}
