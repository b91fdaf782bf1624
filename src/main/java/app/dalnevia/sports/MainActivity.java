/*
 * Hosts the app's single WebView page and runs its launch. onCreate builds a dark root layout with
 * an opaque flask cover, then either shows a remote stage view or posts fallbackLaunch. appReady
 * polls until the brew animation has run its length and the page has drawn; liftNow then fades the
 * cover, and lifted starts frame watching and the legal notice. createWeb builds the page and
 * serves each file from a chosen set of web fixes or from the bundled assets, counting trials so a
 * failing set is retired; judge, the renderer callbacks and onStart rebuild the page when the
 * fixes fail or change. The lifecycle callbacks close the startup sound, move games between the
 * player and a corner view, and fold frame jank and input lag into telemetry and a stored device
 * tier.
 */
package app.dalnevia.sports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.FrameMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewRenderProcess;
import android.webkit.WebViewRenderProcessClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLongArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the page: one WebView loading the bundled site (or a set of fixes
 * over it), held behind the brewing-flask cover until the page has painted,
 * after which the cover lifts away.
 */
public class MainActivity extends Activity {
    /**
     * The page. It is null before createWeb and after dropWeb, and callers check for null before
     * touching it.
     */
    public WebView web;
    /**
     * Remote stage shown in place of the flask cover on a fresh TV start when StageClient is
     * usable. It is null otherwise and after dropStage.
     */
    public StageView stage;
    /**
     * Set as the StageClient's listener in onCreate. onDestroy clears it only if it is still this
     * one, so a newer activity's listener stays.
     */
    public final SyncStore stageListener = new SyncStore(this);
    public StageClient stages;
    /**
     * Object exposed to the page's script. dropWeb closes it and unhooks it from each static hook
     * that still points at it.
     */
    public Bridge bridge;
    public FrameLayout root;
    /**
     * Whatever currently covers the page, either cover or stage. It becomes null once lifted, and
     * many methods read null as "launch finished".
     */
    public View splash;
    public FrameLayout cover;
    /**
     * Brew animation inside the most recently built cover; fallbackLaunch starts it.
     */
    public AnimatedVectorDrawable coverBrew;
    public MiniPlayer mini;
    /**
     * True between onStart and onStop.
     */
    public boolean inView;
    /**
     * Uptime in milliseconds at onCreate; every launch timing is measured from it.
     */
    public long created;
    /**
     * Uptime when the flask brew began. Zero means the fallback has not started, which appReady
     * reads as "the stage is still expected".
     */
    public long brewStarted;
    /**
     * Set when the activity stops while the cover is still up. After that, ready and launch-mark
     * timings are no longer recorded.
     */
    public boolean leftInLaunch;
    /**
     * "tv" unless Http.of reports another form. TV keeps the full-screen flag and gets no inset
     * listener.
     */
    public String form = "tv";

    /**
     * Pixel insets last reported by onInset. They stay zero on TV, where no inset listener is
     * attached.
     */
    public int safeTop, safeBottom, safeLeft, safeRight, safeKeyboard;

    /**
     * Set by willPlay before leaving for playback. It keeps onPause and onStop from closing the
     * sound as "background" and makes onResume send "resume". onResume clears it at its end.
     */
    public boolean awayForPlayback;
    public boolean restored;
    /**
     * True from the moment appReady commits to a lift until lifted or fallbackLaunch resets it. It
     * stops appReady from starting a second lift.
     */
    public boolean revealing;

    public AlertDialog legalDialog;
    public StartupSound sound;
    /**
     * Offscreen view group from Sniffer. It is handed to Verifier while resumed and released in
     * onDestroy.
     */
    public ViewGroup pages;
    /**
     * When set, the next onStart drops and rebuilds the page.
     */
    public boolean pageBroken;
    /**
     * The fixes the current page was built with; null for the bundled page.
     */
    public WebFix.Fixes pageFixes;
    /**
     * Set when judge was due while the activity was out of view; onStart then schedules judge
     * again.
     */
    public boolean judgeOnReturn;
    /**
     * Reset to false by createWeb. While it is false, a page running on fixes can still have its
     * set charged for crashes, stalls or lateness.
     */
    public boolean pageUp;

    /**
     * Handler thread that receives frame metrics. It is created once and quit in onDestroy.
     */
    public HandlerThread frameThread;
    /**
     * Non-null only while attached. watchFrames uses it to avoid attaching twice, and onPause
     * removes it.
     */
    public android.view.Window.OnFrameMetricsAvailableListener frameListener;
    /**
     * Frame and slow-frame counts since the last onPause, which swaps them to zero into telemetry.
     * The corner pair counts frames while a game plays in the corner; the back pair counts the
     * first 1.5 s after watching starts.
     */
    public final java.util.concurrent.atomic.AtomicInteger frames = new java.util.concurrent.atomic.AtomicInteger();
    public final java.util.concurrent.atomic.AtomicInteger janky = new java.util.concurrent.atomic.AtomicInteger();
    public final java.util.concurrent.atomic.AtomicInteger cornerFrames = new java.util.concurrent.atomic.AtomicInteger();
    public final java.util.concurrent.atomic.AtomicInteger cornerJanky = new java.util.concurrent.atomic.AtomicInteger();
    public final java.util.concurrent.atomic.AtomicInteger backFrames = new java.util.concurrent.atomic.AtomicInteger();
    public final java.util.concurrent.atomic.AtomicInteger backJanky = new java.util.concurrent.atomic.AtomicInteger();
    /**
     * Labels for where a slow frame lost its time, indexed 0 to 2.
     */
    public static final String[] WHERE = { "main", "draw", "wait" };
    /**
     * Slots 0 to 2 count page frames and slots 3 to 5 count corner frames. For example, a slow
     * corner frame lost in drawing adds to slot 3 + 1 = 4.
     */
    public final java.util.concurrent.atomic.AtomicIntegerArray slowWhere = new java.util.concurrent.atomic.AtomicIntegerArray(WHERE.length * 2);
    /**
     * Per screen name, four longs: frames, slow frames, slow frames lost in drawing, and draw time
     * in microseconds.
     */
    public final java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.atomic.AtomicLongArray> byScreen = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Corner-only totals: slow frames lost in drawing, and draw time in microseconds.
     */
    public final java.util.concurrent.atomic.AtomicLong cornerJankyDraw = new java.util.concurrent.atomic.AtomicLong();
    public final java.util.concurrent.atomic.AtomicLong cornerDrawUs = new java.util.concurrent.atomic.AtomicLong();
    /**
     * Name of the page's current screen, read on the frame thread; it keys byScreen.
     */
    public volatile String screen = "home";
    /**
     * Row in Recent.frames for the current screen, read on the frame thread like screen.
     */
    public volatile int screenSlot = Recent.slot("home");
    public final int cornerSlot = Recent.slot("corner");

    private static final String TAG = "DalneviaWeb";

    @Override
    public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        created = SystemClock.uptimeMillis();
        restored = saved != null;
        // Take the startup sound made before the activity, if there is one, and clear the static
        // so it is taken only once. If claim turns it down, a fresh one is made for this start.
        StartupSound cue = StartupSound.early;
        StartupSound.early = null;
        boolean early = cue != null && cue.claim(restored);
        if (early) cue.report();
        sound = early ? cue : new StartupSound(getApplicationContext(), !restored, true);
        Sync.get(this).incoming(getIntent());
        // Time since the process started. A process that stayed alive from an earlier activity
        // gives a large value, which the 60 s check below excludes from cold starts.
        long sinceProcess = created - android.os.Process.getStartUptimeMillis();
        // Only a first start measured close to the process start counts as cold.
        boolean threed = sound.first
                && sinceProcess < 60_000;
        if (threed) Telemetry.time(sinceProcess, "start.created");
        // Open this launch's record and keep only the latest ten.
        synchronized (Recent.class) {
            // Built under the Recent lock, so the list and the current launch record change
            // together.
            JSONObject launch = Recent.launch = Recent.of("at", System.currentTimeMillis(), "cold", threed, "marks",
                    new JSONObject());
            Recent.launches.addLast(launch);
            while (Recent.launches.size() > 10) Recent.launches.removeFirst();
            Recent.dirty = true;
        }
        if (threed) Recent.mark(sinceProcess, "created");
        if (restored) Telemetry.count("app.start.restored");

        // Reset Verifier's start time and first-success flag for this activity.
        Verifier.openedAt = SystemClock.uptimeMillis();
        Verifier.firstOk = false;
        form = Http.of(this);
        // TV runs full screen. Other forms draw edge to edge behind transparent bars and into the
        // short-edge cutout, and onInset reports the safe area.
        if ("tv".equals(form)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);

            getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
            getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
            // The cutout layout mode exists only from Android P.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                attributes.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(attributes);
            }
            Telemetry.count("app.start." + form);
        }

        // The same dark color is used by the root, the cover, the page and the window, so no
        // lighter layer shows between them.
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF05070D);
        mini = new MiniPlayer(this, root);

        // Hold the screen on the opaque flask cover from the first frame.
        cover = flaskCover();
        // splash and cover start as the same view. appReady, liftNow and createWeb compare them to
        // tell the flask from the stage.
        splash = cover;
        root.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);

        // Mark the first painted frame, two frame callbacks later.
        final Runnable paint = new Runnable() {
            // mark records only while the cover is still up, so a paint that comes after the lift
            // is dropped.
            public void run() { mark("paint"); }
        };
        Choreographer.getInstance().postFrameCallback(new FrameRepeat(this, 2, paint));

        pages = Sniffer.offscreen(this);

        // Applied again on resume and whenever focus returns.
        immersive();
        // Insets are tracked only off TV.
        if (!"tv".equals(form)) root.setOnApplyWindowInsetsListener(this::onInset);
        stages = StageClient.get(this);
        stages.listener = stageListener;

        // A restored activity skips the stage and starts the flask on a later pass of the main
        // loop. A fresh TV start with a usable StageClient shows the stage instead. Every other
        // start falls back as well.
        if (restored) {
            root.post(new Runnable() { public void run() { fallbackLaunch(); } });
        } else if (StageClient.usable && "tv".equals(form)) {
            DisplayMetrics m = getResources().getDisplayMetrics();
            stage = new StageView(this, stages, m.widthPixels, m.heightPixels);
            // Claim the client for this stage's id, cancel any pending idle task such as the one
            // dropStage posts, and send this stage's first request.
            final int id = stage.id;
            synchronized (stages) {
                stages.active = id;
            }
            stages.main.removeCallbacks(stages.idle);
            stages.ask(new StageClient$$ExternalSyntheticLambda4(id, 0), true);
            // Added after the cover, so the stage sits on top of it.
            root.addView(stage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            root.post(new Runnable() { public void run() { fallbackLaunch(); } });
        }

        // Safety net: check readiness again even if nothing else asks.
        root.postDelayed(this::appReady, 12000);
    }

    public final void appReady() {
        // After the lift, a call only passes null to the corner game's tell.
        if (splash == null && mini.game != null) mini.tell(null);
        // Nothing to do while a lift is underway or after destroy.
        if (splash == null || revealing || isDestroyed()) return;
        // With the brew not started, the stage is still expected. Poll every 100 ms for up to 10 s
        // from create, then give up on it.
        if (brewStarted == 0) {
            if (SystemClock.uptimeMillis() - created < 10_000) {
                root.postDelayed(this::appReady, 100);
                return;
            }
            // The stage never got going: fall back to the flask cover.
            dropStage();
            fallbackLaunch();
        }
        // Let the brew animation run for its full length before lifting.
        long wait = restored ? 0 : 2150 - (SystemClock.uptimeMillis() - brewStarted);
        // For example, if the brew began 800 ms ago, wait is 1350 ms and appReady runs again then.
        // A restored start lifts at once.
        if (wait > 0) {
            root.postDelayed(this::appReady, wait);
            return;
        }
        revealing = true;
        long sinceCreated = SystemClock.uptimeMillis() - created;
        // Ready time is recorded only for a launch that stayed in view throughout and took under
        // two minutes.
        if (inView && !leftInLaunch && sinceCreated < 120_000)
            Telemetry.time(sinceCreated, restored ? "app.ready.restored" : "app.ready");
        // With no page there is nothing to wait for, so the cover lifts at once.
        if (web == null) {
            liftNow();
            return;
        }
        // Make the page visible beneath the still-opaque flask so it draws before the fade begins.
        if (splash == cover) web.setVisibility(View.VISIBLE);
        // Lift once the page has drawn its current state, or after a deadline.
        final boolean[] gone = { false };
        // gone lets whichever fires first, the visual-state path or the 2.5 s deadline, do the
        // lift; the later one does nothing.
        final Runnable go = new Runnable() { public void run() {
            if (gone[0]) return;
            gone[0] = true;
            liftNow();
        } };
        // The callback comes once the page's current content is ready to draw. Two more frame
        // callbacks then let it reach the screen before liftNow.
        web.postVisualStateCallback(1, new WebView.VisualStateCallback() {
            @Override public void onComplete(long requestId) {
                Choreographer.getInstance().postFrameCallback(new FrameRepeat(MainActivity.this, 2, go));
            }
        });
        root.postDelayed(go, 2500);
    }

    public final void fallbackLaunch() {
        // Once lifted, there is nothing to fall back to.
        if (splash == null) return;
        if (cover == null) {
            cover = flaskCover();
            root.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // From here the flask is what covers the page, so appReady waits on the brew and liftNow
        // fades this view.
        splash = cover;
        revealing = false;
        if (coverBrew != null) coverBrew.start();
        // A non-zero brewStarted also tells appReady and onStart that the fallback is running.
        brewStarted = SystemClock.uptimeMillis();
        sound.animationAt = brewStarted;
        // An existing page is hidden again. Otherwise createWeb runs on a later pass, after this
        // one returns.
        if (web != null) web.setVisibility(View.INVISIBLE);
        else root.post(new Runnable() { public void run() { createWeb(); } });
    }

    /**
     * Builds a full-size dark layer with the brew animation centered. It also replaces coverBrew,
     * so the last cover built owns the animation that fallbackLaunch starts.
     */
    public final FrameLayout flaskCover() {
        ImageView flask = new ImageView(this);
        coverBrew = (AnimatedVectorDrawable) getDrawable(R.drawable.splash_brew);
        flask.setImageDrawable(coverBrew);
        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(0xFF05070D);
        layout.addView(flask, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return layout;
    }

    public final void liftNow() {
        if (splash == null) return;
        // The page is shown and focused before the fade, so it appears as the cover's alpha drops.
        if (web != null) {
            web.setVisibility(View.VISIBLE);
            web.requestFocus();
        }
        final View lifting = splash;
        // When the stage is the cover, lifting is only a request to the stage's process. This path
        // neither fades a view nor calls lifted.
        if (lifting == stage && stage != null) {
            // The stage lifts itself in its own process.
            final int id = stage.id;
            stages.ask(new StageClient$$ExternalSyntheticLambda4(id, 1), false);
            return;
        }
        // Fade over 550 ms on a hardware layer with deceleration. The view is removed and lifted
        // is called only when the fade ends, so splash stays non-null during the fade.
        lifting.animate().alpha(0f).setDuration(550).setInterpolator(new DecelerateInterpolator(1.6f)).withLayer()
                .withEndAction(new Runnable() { public void run() {
                    root.removeView(lifting);
                    lifted();
                } }).start();
    }

    public final void lifted() {
        // Marked before splash is cleared, because mark records only while splash is non-null.
        mark("lift");
        splash = null;
        revealing = false;
        // Frame counting starts only after the lift, so launch frames stay out of the jank
        // figures.
        watchFrames();
        if (web != null) web.requestFocus();
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFF05070D));
        showLegalNotice();
        // Read once, so a dropWeb during this call can't switch the bridge midway.
        final Bridge live = bridge;
        if (live == null) return;
        // Only a page that has come up is told about the lift now.
        if (pageUp) {
            live.emit(null, "lifted");
            live.sync.lifted();
        }
        // Follow-up calls at 4 s and 9 s after the lift, posted through the bridge itself.
        live.postDelayed(live::afterLift, 4000);
        live.postDelayed(live::settled, 9000);
    }

    /**
     * Records a launch milestone by name, measured from create, into telemetry and the launch
     * record. It is ignored after the lift, after a stop during the launch, and past two minutes.
     * For example, mark("web") 700 ms after create records "start.web" at 700.
     */
    public final void mark(String what) {
        long since = SystemClock.uptimeMillis() - created;
        if (splash != null && !leftInLaunch && since < 120_000) {
            Telemetry.time(since, "start.".concat(what));
            Recent.mark(since, what);
        }
    }

    public final void dropStage() {
        if (stage == null) return;
        final StageClient stages = this.stages;
        int id = stage.id;
        IBinder service;
        // Under the client lock, release active only if it still holds this stage's id, and take
        // the service. With no connected service, the queued requests are cleared instead.
        synchronized (stages) {
            if (stages.active == id) stages.active = 0;
            service = stages.service;
            if (service == null) stages.waiting.clear();
        }
        // The call to the stage's process is made outside the lock. If the process can't be
        // reached, lost runs on the client's main handler.
        if (service != null) {
            try {
                StageClient.transact(service, 6, id);
            } catch (RemoteException | RuntimeException e) {
                Log.w("DalneviaStage", "the stage's process couldn't be reached", e);
                stages.main.post(stages::lost);
            }
        }
        // Reschedule the client's idle task one second out; onCreate cancels it when a new stage
        // starts.
        stages.main.removeCallbacks(stages.idle);
        stages.main.postDelayed(stages.idle, 1000);
        root.removeView(stage);
        stage = null;
    }

    public final void dropWeb() {
        Bridge live = bridge;
        // Under the bridge lock: mark it closed, clear its queued main-thread work and bump
        // clipGeneration. Each static hook is detached only where it still points at this bridge,
        // so hooks belonging to a newer bridge stay.
        if (live != null) {
            synchronized (live) {
                live.closed = true;
                live.main.removeCallbacksAndMessages(null);
                live.clipGeneration.incrementAndGet();
                Control.listeners.remove(live.onControl);
                Control.releaseListeners.remove(live.onRelease);
                Catalog.homeListeners.remove(live.homeReady);
                if (Verifier.listener == live.ready) Verifier.listener = null;
                if (Diagnostics.delivered == live.reportGone) Diagnostics.delivered = null;
                Diagnostics.cancel();
                synchronized (UpdateRun.unheard) {
                    if (UpdateRun.page == live.updates) UpdateRun.page = null;
                }
                if (live.sync.page == live.syncEvents) live.sync.page = null;
                // shutdownNow drops queued tasks and interrupts running ones on all four
                // executors.
                live.io.shutdownNow();
                live.quick.shutdownNow();
                live.paged.shutdownNow();
                live.checks.shutdownNow();
            }
            bridge = null;
        }
        // The view is removed from the layout first, then destroyed and forgotten.
        if (web != null) {
            root.removeView(web);
            web.destroy();
            web = null;
        }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Key-down times are recorded for Verifier and Sniffer.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Verifier.lastKey = SystemClock.uptimeMillis();
            Sniffer.pressedAt = SystemClock.uptimeMillis();
            // A key press releases whatever background work is waiting on one.
            for (Map.Entry<CountDownLatch, AtomicBoolean> e : Sniffer.backgrounds.entrySet()) {
                // The flag is set before countDown, so a thread woken by the latch sees that a key
                // released it.
                e.getValue().set(true);
                e.getKey().countDown();
            }
        }
        int code = event.getKeyCode();
        String key = null;
        // Back, menu and play are sent to the page as "key" events instead of taking the system
        // path, but only while a bridge exists.
        if (code == KeyEvent.KEYCODE_BACK) {
            key = "back";
        } else if (code == KeyEvent.KEYCODE_MENU) {
            key = "menu";
        } else if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == KeyEvent.KEYCODE_MEDIA_PLAY
                || code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            // With a game in the corner, play opens it full screen.
            if (mini.game != null) {
                // Only the first down of a press opens the game; ups and repeats are consumed
                // without effect.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) mini.full();
                return true;
            }
            key = "play";
        }
        if (key != null && bridge != null) {
            // Both down and up are consumed, but only downs are sent, with the repeat count so
            // held keys can be told apart.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                try {
                    bridge.emit(new JSONObject().put("key", key).put("repeat", event.getRepeatCount()), "key");
                } catch (Exception ignored) { }
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // A TV start never changes form here.
        if ("tv".equals(form)) return;
        String now = Http.of(this);
        // A change to "tv" is ignored, so a non-TV start never switches to TV handling. Any other
        // change asks for insets again and tells the page.
        if (!now.equals(form) && !"tv".equals(now)) {
            form = now;
            root.requestApplyInsets();
            if (bridge != null) {
                try {
                    bridge.emit(new JSONObject().put("form", now), "form");
                } catch (JSONException ignored) { }
            }
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Sync.get(this).incoming(intent);
    }

    @Override
    public final void onPause() {
        if (!awayForPlayback) sound.close(0, "background");
        // Detach the frame listener. Removing one that isn't attached throws, which is ignored.
        // Clearing the field lets watchFrames attach afresh on resume.
        if (frameListener != null) {
            try { getWindow().removeOnFrameMetricsAvailableListener(frameListener); }
            catch (RuntimeException ignored) { /* not attached */ }
            frameListener = null;
        }
        // Swapped to zero, so each visit is reported once.
        int f = frames.getAndSet(0), j = janky.getAndSet(0);
        Telemetry.add(f, "ui.frames");
        Telemetry.add(j, "ui.janky");

        // Fold this visit's jank and input lag into the device's measured tier.
        final int fs = f, js = j;
        Telemetry.run(new Runnable() { public void run() {
            // Median of up to 32 lag samples, or -1 when there are none. For example, sorted [40,
            // 55, 60, 90, 300] gives 60. The count is reset only when samples were taken.
            int lag;
            synchronized (Qr.class) {
                int lagN = Math.min(Qr.lagN, 32);
                if (lagN == 0) {
                    lag = -1;
                } else {
                    int[] sorted = java.util.Arrays.copyOf(Qr.lags, lagN);
                    java.util.Arrays.sort(sorted);
                    lag = sorted[lagN / 2];
                    Qr.lagN = 0;
                }
            }


            Context c = App.context;
            // Visits of under 300 frames leave the tier untouched.
            if (c == null || fs < 300) return;
            android.content.SharedPreferences pr = c.getSharedPreferences("elixrsports_tier", 0);
            // Smoothed as 30% this visit and 70% history. For example, 60 slow frames out of 600
            // is 0.10; with a stored 0.20 the result is 0.03 + 0.14 = 0.17.
            float jank = (float) js / fs;
            if (pr.contains("jank")) jank = jank * 0.3f + pr.getFloat("jank", 0f) * 0.7f;
            // With no new lag, the stored value stands, or -1 if none is stored. A first sample is
            // stored as it is.
            float lagSm = lag < 0 ? pr.getFloat("lag", -1f) : pr.contains("lag")
                    ? pr.getFloat("lag", 0f) * 0.7f + lag * 0.3f : (float) lag;

            // The tier moves at most one step a day toward the signal.
            int signal = jank > 0.40f ? 2 : jank > 0.15f ? 1 : 0;
            // For example, jank 0.17 gives 1, and a lag of 160 raises it to 2. Jank 0.03 with a
            // lag of 60 gives -1.
            if (lagSm > 150f) signal++;
            if (jank < 0.05f && lagSm >= 0f && lagSm < 80f) signal--;
            final int measured = pr.getInt("measured", 0);
            final long nowMillis = System.currentTimeMillis();
            final long movedAt = pr.getLong("movedAt", 0);
            android.content.SharedPreferences.Editor measuredLevel = pr.edit().putFloat("jank", jank);
            if (lagSm >= 0f) measuredLevel.putFloat("lag", lagSm);
            // measured moves one step toward the signal: with measured at 0 and a signal of 2, it
            // becomes 1. It moves only if 24 h have passed since movedAt, or if the clock reads
            // earlier than movedAt.
            if (signal != measured && (nowMillis < movedAt || nowMillis - movedAt >= 86_400_000L))
                measuredLevel.putInt("measured", measured + Integer.signum(signal - measured))
                        .putLong("movedAt", nowMillis);
            // apply writes the preferences in the background.
            measuredLevel.apply();
        } });

        // Report and zero each screen's four counters; microsecond sums are reported in
        // milliseconds.
        for (java.util.Map.Entry<String, java.util.concurrent.atomic.AtomicLongArray> e : byScreen.entrySet()) {
            String k = "ui.frames." + e.getKey();
            Telemetry.add(e.getValue().getAndSet(0, 0), k);
            k = "ui.janky." + e.getKey();
            Telemetry.add(e.getValue().getAndSet(1, 0), k);
            k = "ui.jankyDraw." + e.getKey();
            Telemetry.add(e.getValue().getAndSet(2, 0), k);
            k = "ui.drawMs." + e.getKey();
            Telemetry.add(e.getValue().getAndSet(3, 0) / 1000, k);
        }
        Telemetry.add(cornerFrames.getAndSet(0), "ui.frames.corner");
        Telemetry.add(cornerJanky.getAndSet(0), "ui.janky.corner");
        Telemetry.add(cornerJankyDraw.getAndSet(0), "ui.jankyDraw.corner");
        Telemetry.add(cornerDrawUs.getAndSet(0) / 1000, "ui.drawMs.corner");
        Telemetry.add(backFrames.getAndSet(0), "ui.frames.back");
        Telemetry.add(backJanky.getAndSet(0), "ui.janky.back");
        // Indexes 0 to 2 become keys such as "ui.slow.main", and 3 to 5 become
        // "ui.slow.corner.main" and the like.
        for (int i = 0; i < WHERE.length * 2; i++) {
            String k = "ui.slow." + (i < WHERE.length ? "" : "corner.") + WHERE[i % WHERE.length];
            Telemetry.add(slowWhere.getAndSet(i, 0), k);
        }
        // Paired with Verifier.host(pages) in onResume.
        Verifier.host(null);
        Diagnostics.away = true;
        Diagnostics.checkStop(0);
        // The flush runs on the telemetry thread, after the adds above.
        Telemetry.run(new Runnable() { public void run() { Telemetry.flush(); } });
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        Diagnostics.away = false;
        // Applied again because the system bars may have changed while the activity was away.
        immersive();
        Verifier.host(pages);
        if (web != null) web.onResume();
        // Drops the extra pre-raster that willPlay asked for, unless it is tuned on.
        keepDrawn(false);

        // A problem reported from the player goes to the page with the resume.
        JSONObject back = null;
        // Only a page that is up takes the report. Reading it clears the static, so it is
        // delivered once.
        if (pageUp) {
            JSONObject replay = PlayerActivity.reportProblem;
            PlayerActivity.reportProblem = null;
            if (replay != null) back = Qr.of("report", replay);
        }
        // The event is "resume" when it carries a report or follows playback, and "foreground"
        // otherwise.
        if (bridge != null)
            bridge.emit(back, back != null ? "resume" : awayForPlayback ? "resume" : "foreground");
        // After launch, ask the bridge to run kickPostFrame on its io thread, unless that executor
        // has been shut down.
        if (bridge != null && splash == null) {
            ExecutorService io = bridge.io;
            if (!io.isShutdown()) io.execute(bridge::kickPostFrame);
        }
        if (splash == null) {
            Sync.get(this).kick(2500);
        }
        // Counted only for ordinary returns after launch, not for returns from playback.
        if (bridge != null && splash == null && !awayForPlayback) Telemetry.count("app.foreground");
        awayForPlayback = false;
        // Take back a game handed over from the player into the corner.
        if (MiniPlayer.handed != null) {
            Activity activity = mini.activity;
            // The corner needs its own offscreen pages. take hands over the game the player left
            // in MiniPlayer.handed.
            if (mini.pages == null) mini.pages = Sniffer.offscreen(activity);
            GamePlayer player = MiniPlayer.take(null, mini.pages);
            if (player != null) {
                mini.game = player;
                mini.said = null;
                // Built once: a player view with no controller, black shutter and background, not
                // focusable, and a tap opens the game full screen. Its surface is set as a media
                // overlay, and the view is first added at 1 by 1 pixel before place runs.
                if (mini.view == null) {
                    ViewGroup host = mini.root;
                    mini.view = (PlayerView) LayoutInflater.from(activity).inflate(R.layout.player_view, host, false);
                    mini.view.setUseController(false);
                    mini.view.setResizeMode(0);
                    mini.view.setShutterBackgroundColor(0xFF000000);
                    mini.view.setKeepContentOnPlayerReset(true);
                    mini.view.setBackgroundColor(0xFF000000);
                    mini.view.setFocusable(false);
                    mini.view.setOnClickListener(v -> mini.full());
                    if (mini.view.getVideoSurfaceView() instanceof SurfaceView) {
                        ((SurfaceView) mini.view.getVideoSurfaceView()).setZOrderMediaOverlay(true);
                    }
                    host.addView(mini.view, new FrameLayout.LayoutParams(1, 1));
                }
                mini.place();
                mini.view.setVisibility(View.VISIBLE);
                mini.view.setPlayer(player.player);
                // The screen stays on while a game plays in the corner.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                player.root = mini.pages;
                player.ui = mini;
                // quiet is false only while info and say run, then set back to true.
                player.quiet = false;
                mini.info();
                mini.say(player.said);
                player.quiet = true;
                Telemetry.count("mini.opened");
            }
        }
        // Frame watching and the legal notice wait for the lift; on a first launch, lifted starts
        // them.
        if (splash == null) watchFrames();
        if (splash == null) showLegalNotice();

    }

    @Override
    public final void onStart() {
        super.onStart();
        inView = true;
        Sync sync = Sync.get(this);
        sync.inView = true;
        // onStop posts the same task after clearing inView.
        if (sync.handler != null) sync.handler.post(new SyncTask(sync, 2));
        Telemetry.run(new Runnable() { public void run() {
            Watchdog.ui(MainActivity.this);
        } });
        // Build the page when there is none and either the launch is done or the flask fallback
        // has begun. While the stage is still up, with brewStarted at 0, fallbackLaunch builds it
        // later.
        if (web == null && (splash == null || brewStarted != 0)) {
            createWeb();
        } else {
            // Rebuild the page when its fixes failed or no longer match the current set.
            boolean stale = false;
            if (web != null) {
                // A page marked broken is always rebuilt. Otherwise a rebuild is considered only
                // after launch, with no playback return pending and no corner game.
                if (pageBroken) {
                    stale = true;
                } else if (splash == null && !awayForPlayback && mini.game == null) {
                    try {
                        // With no fixes configured, a page still on fixes is stale. Otherwise the
                        // page is stale when a whole set exists whose id differs from the page's.
                        // Any error keeps the page.
                        if (WebFix.files(Control.section("web")) == null) {
                            stale = pageFixes != null;
                        } else {
                            WebFix.Fixes now = WebFix.whole(this);
                            stale = now != null && (pageFixes == null || !pageFixes.id.equals(now.id));
                        }
                    } catch (RuntimeException e) {
                        stale = false;
                    }
                }
            }
            if (stale) { dropWeb(); createWeb(); }
            else if (judgeOnReturn && bridge != null) {
                judgeOnReturn = false;
                final Bridge engine = bridge;
                root.postDelayed(new Runnable() { public void run() { judge(engine); } },
                        Control.tune("webReadyMs", 20000, 10000, 60000));
            }
        }
        // Under the WebFix lock, the Control listener is added once per process, and a fixes task
        // is queued four seconds out on every start.
        synchronized (WebFix.class) {
            final Context app = getApplicationContext();
            if (!WebFix.listening) {
                WebFix.listening = true;
                Control.listeners.add(new WebFixTask(app, 0));
            }
            WebFix.worker().schedule(new WebFixTask(app, 2), 4, TimeUnit.SECONDS);
        }
    }

    @Override
    public final void onStop() {
        inView = false;
        Sync sync = Sync.get(this);
        sync.inView = false;
        if (sync.handler != null) {
            sync.handler.post(new SyncTask(sync, 2));
            sync.handler.removeCallbacks(sync.pass);
        }
        // A stop before the lift keeps this launch's ready time and later marks out of the
        // records.
        if (splash != null) leftInLaunch = true;

        if (!awayForPlayback) sound.close(0, "background");

        // A corner game doesn't outlive the stop; it is let go and released.
        GamePlayer game = mini.game;
        if (game != null) {
            mini.let();
            game.release();
            Telemetry.count("mini.stopped");
        }
        // Offscreen pages are kept while MiniPlayer.handed holds a game, and released otherwise.
        if (mini.pages != null && MiniPlayer.handed == null) {
            Sniffer.gone(mini.activity, mini.pages);
            mini.pages = null;
        }
        // Verifier is released on the telemetry thread when stopping without finishing.
        if (!isFinishing()) Telemetry.run(new Runnable() { public void run() { Verifier.release(); } });
        super.onStop();
    }

    @Override
    public final void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) immersive();
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Each trim level is noted in the launch record.
        Recent.note("trim", String.valueOf(level));
    }

    @Override
    public final void onDestroy() {
        // A dialog still open is dismissed before the window goes.
        if (legalDialog != null) {
            legalDialog.dismiss();
            legalDialog = null;
        }
        sound.close(0, "destroyed");
        // Cleared only if the listener is still this activity's own.
        if (stages.listener == stageListener) stages.listener = null;
        dropStage();
        GamePlayer game = mini.game;
        if (game != null) {
            mini.let();
            game.release();
            Telemetry.count("mini.stopped");
        }
        if (mini.pages != null && MiniPlayer.handed == null) {
            Sniffer.gone(mini.activity, mini.pages);
            mini.pages = null;
        }
        // quitSafely lets metrics already queued on the thread finish.
        if (frameThread != null) frameThread.quitSafely();
        // Update threads are interrupted only when the activity is finishing, not when it is
        // destroyed to be recreated.
        if (isFinishing())
            for (Thread run : UpdateRun.running.values()) run.interrupt();
        dropWeb();
        // Releases the offscreen pages made in onCreate.
        Sniffer.gone(this, pages);
        super.onDestroy();
    }

    /**
     * Pre-rasters the page while offscreen when tuned on, or when wanted, as from willPlay, and
     * Qr.get() returns 2. onResume passes false to turn off the extra.
     */
    public final void keepDrawn(boolean wanted) {
        if (web == null) return;
        web.getSettings().setOffscreenPreRaster(
                Control.tune("preRaster", 0, 0, 1) == 1
                || (wanted && Qr.get() == 2));
    }

    /**
     * Off TV, the layout extends behind the bars without hiding them. On TV, Ui.immersive sets the
     * window instead.
     */
    public final void immersive() {
        if (!"tv".equals(form)) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            return;
        }
        Ui.immersive(getWindow());
    }

    @SuppressWarnings("deprecation")
    private WindowInsets onInset(View v, WindowInsets insets) {
        // The deprecated getters give the system window insets in pixels.
        safeTop = insets.getSystemWindowInsetTop();
        safeBottom = insets.getSystemWindowInsetBottom();
        safeLeft = insets.getSystemWindowInsetLeft();
        safeRight = insets.getSystemWindowInsetRight();
        // The keyboard's height above the navigation bar.
        safeKeyboard = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Math.max(0, insets.getInsets(WindowInsets.Type.ime()).bottom
                        - insets.getInsets(WindowInsets.Type.navigationBars()).bottom)
                : 0;
        if (bridge != null) bridge.emit(insets(), "insets");
        // Returned unconsumed, so child views still receive them.
        return insets;
    }

    /**
     * The safe area as the page receives it. A failed put yields an empty object.
     */
    public final JSONObject insets() {
        try {
            return new JSONObject().put("top", safeTop).put("bottom", safeBottom)
                    .put("left", safeLeft).put("right", safeRight).put("kb", safeKeyboard);
        } catch (org.json.JSONException e) { return new JSONObject(); }
    }


    public final void createWeb() {
        // At most one page exists, and none is built for a finishing activity.
        if (isFinishing() || web != null) return;

        try {
            // Blocks this thread until App.up opens. An interrupt stops the wait and restores the
            // interrupt flag.
            App.up.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // A set of fixes is tried at most twice before it is retired.
        WebFix.Fixes chosen;
        synchronized (WebFix.class) {
            try {
                chosen = WebFix.whole(this);
            } catch (RuntimeException e) {
                Log.w("DalneviaWebFix", "use: " + e);
                chosen = null;
            }
            if (chosen != null) {
                try {
                    SharedPreferences s = WebFix.store(this);
                    // tries counts builds of the set named in "trying"; a different set starts at
                    // 0. For example, the first build stores 1 and the second stores 2; a third
                    // finds 2, retires the set as "gone" and uses the bundled page. commit writes
                    // before the page loads.
                    int tries = chosen.id.equals(s.getString("trying", "")) ? s.getInt("tries", 0) : 0;
                    if (tries >= 2) {
                        WebFix.bad(this, chosen, "gone");
                        chosen = null;
                    } else
                        s.edit().putString("trying", (String) chosen.id).putInt("tries", tries + 1).commit();
                } catch (RuntimeException e) {
                    Log.w("DalneviaWebFix", "trial: " + e);
                }
            }
            // Published under the WebFix lock together with the choice.
            WebFix.inUse = chosen != null ? (String) chosen.id : null;
        }
        final WebFix.Fixes fixes = chosen;
        // A new page starts unjudged: not broken, not up, and with no deferred judge.
        pageFixes = fixes;
        pageBroken = false;
        judgeOnReturn = false;
        pageUp = false;
        // Remote debugging is enabled only on debuggable builds, and the same flag lets console
        // messages other than errors into the log.
        boolean emulated = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        WebView.setWebContentsDebuggingEnabled(emulated);

        // Same dark background as the cover, with no scroll bars, overscroll or default focus
        // ring.
        web = new WebView(this);
        web.setBackgroundColor(0xFF05070D);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            web.setDefaultFocusHighlightEnabled(false);
        }
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);

        WebSettings s = web.getSettings();
        // Script and storage are on for the page. File and content access are off, and mixed
        // content is refused.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportZoom(false);
        s.setTextZoom(100);
        keepDrawn(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels the navigation. Only scheme and host are compared, so any
            // path on the app's asset origin loads.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
                // Stay inside the app; nothing else is expected to load.
                return !"https://appassets.androidplatform.net".equals(r.getUrl().getScheme() + "://" + r.getUrl().getHost());
            }

            // Requests off the asset origin return null and go to the network as usual.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest r) {
                Uri u = r.getUrl();
                if (!"https://appassets.androidplatform.net".equals(u.getScheme() + "://" + u.getHost()))
                    return null;
                // The origin's root serves index.html.
                String path = u.getPath() == null || u.getPath().equals("/")
                        ? "/index.html" : u.getPath();
                // A file from the fixes wins over the bundled one.
                java.io.InputStream in = null;
                try {
                    if (fixes != null) {
                        String prefix = "";
                        // Fix paths have no leading slash, so "/js/app.js" is looked up as
                        // "js/app.js" in the fixes directory.
                        if (path != null && path.startsWith("/")) prefix = path.substring(1);
                        if (((java.util.Set) fixes.paths).contains(prefix)) {
                            try { in = new java.io.FileInputStream(new java.io.File((java.io.File) fixes.dir, prefix)); }
                            catch (IOException ignored) { /* falls through to the bundled page */ }
                        }
                    }
                    // Otherwise the file comes from the bundled assets under "web".
                    if (in == null)
                        in = MainActivity.this.getAssets().open("web" + path);
                    // The type comes from the extension via mime, and text is declared as utf-8.
                    WebResourceResponse res = new WebResourceResponse(mime(path), "utf-8", in);
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cache-Control", "no-cache");
                    res.setResponseHeaders(headers);
                    return res;
                } catch (IOException e) {
                    // A file found in neither place becomes an empty 404.
                    return new WebResourceResponse("text/plain", "utf-8", 404, "Not found",
                            new HashMap<String, String>(),
                            new ByteArrayInputStream(new byte[0]));
                }
            }

            /** Recover from a dead renderer by dropping the page and building a new one. */
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail d) {
                Telemetry.count("web.gone");
                Telemetry.count("web.gone." + (inView ? "inView" : "away")
                        + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && d.didCrash() ? ".crash" : ""));
                Recent.note("gone", (inView ? "in view" : "away")
                        + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && d.didCrash() ? ", crashed" : ""));
                Telemetry.run(new Runnable() { public void run() { Recent.save(); } });
                Telemetry.run(new Runnable() { public void run() { Telemetry.flush(); } });
                // A callback for an older WebView is only counted. Returning true keeps the app's
                // process alive.
                if (view != web) return true;
                // Only a crash (or, before O, a death in view) is charged to the fixes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? d.didCrash() : inView) {
                    // Charged only while the page has not yet come up.
                    if (pageFixes != null && !pageUp)
                        WebFix.bad(MainActivity.this, pageFixes, "gone");
                }
                // The dead page is dropped. It is rebuilt right away only while in view; otherwise
                // onStart finds no page and builds one.
                dropWeb();
                if (inView) {
                    root.post(new Runnable() { public void run() { createWeb(); } });
                }
                return true; // app stays alive
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            web.setWebViewRenderProcessClient(new WebViewRenderProcessClient() {
                // Start of the current unresponsive spell; 0 when there is none.
                private long unresponsiveSince;


                @Override public void onRenderProcessResponsive(WebView view, WebViewRenderProcess renderer) {
                    unresponsiveSince = 0;
                }

                @Override public void onRenderProcessUnresponsive(WebView view, WebViewRenderProcess renderer) {
                    // Under unproven fixes the renderer is ended at once; otherwise only
                    // after it has stayed stuck for fifteen seconds.
                    if (view != web || renderer == null) return;
                    long now = SystemClock.uptimeMillis();
                    // For example, a first report at time t and another at t + 5 s return early; a
                    // report at t + 15 s or later ends the renderer.
                    if (unresponsiveSince == 0) unresponsiveSince = now;
                    boolean broken = pageFixes != null && !pageUp;
                    if (!broken && now - unresponsiveSince < 15000) return;
                    unresponsiveSince = 0;

                    android.util.Log.w(TAG, "the page's web engine is stuck"
                            + (broken ? " under a set of fixes" : "") + ": it's ended");
                    Telemetry.count("web.stuck");
                    if (broken) {
                        WebFix.bad(MainActivity.this, pageFixes, "stuck");
                        // Cleared, so the same set isn't charged again and judge stops for this
                        // page.
                        pageFixes = null;
                    }
                    // Ending the renderer leads to onRenderProcessGone, which drops and rebuilds
                    // the page.
                    renderer.terminate();
                }
            });
        }

        final boolean dev = emulated;

        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage m) {
                // Errors always reach the log; other messages only on debuggable builds.
                if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR || dev)
                    android.util.Log.println(m.messageLevel() == ConsoleMessage.MessageLevel.ERROR
                            ? android.util.Log.ERROR : android.util.Log.INFO, "DalneviaWeb",
                            m.message() + " @" + m.sourceId() + ":" + m.lineNumber());
                // Returning true marks each message as handled here.
                return true;
            }
        });

        bridge = new Bridge(this, web);


        web.addJavascriptInterface(bridge, "DalneviaNative");
        // Kept hidden under the flask cover until it lifts.
        if (splash != null && splash == cover && stage == null && !restored && !revealing) web.setVisibility(View.INVISIBLE);

        // Inserted at index 0, beneath the cover and the stage.
        root.addView(web, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Off TV, "&form=" plus the form is added, and an unproven set adds "&trial=1"; the first
        // "&" becomes "?". On TV with proven or no fixes there is no query.
        String query = ("tv".equals(form) ? "" : "&form=" + form)
                + (fixes != null && !fixes.proven ? "&trial=1" : "");
        web.loadUrl("https://appassets.androidplatform.net/index.html" + query.replaceFirst("&", "?"));
        web.requestFocus();

        // Judge a page running on fixes once it has had its chance to come up.
        if (fixes != null) {
            final Bridge engine = bridge;
            root.postDelayed(new Runnable() { public void run() { judge(engine); } },
                    Control.tune("webReadyMs", 20000, 10000, 60000));
        }
        // Marked only while the cover is still up.
        mark("web");
    }

    /**
     * Retires a set of fixes whose page has not come up by the deadline. A rebuilt page (a
     * different engine), a page that is up, a bundled page or a destroyed activity stops it, and
     * out of view it is deferred to onStart. Otherwise the set is marked "late" and a fresh page
     * is built.
     */
    public final void judge(Bridge engine) {
        if (engine != bridge || pageUp || pageFixes == null || isDestroyed()) return;
        if (!inView) { judgeOnReturn = true; return; }
        WebFix.bad(this, pageFixes, "late");
        pageFixes = null;
        if (inView) { dropWeb(); createWeb(); }
        else pageBroken = true;
    }

    public final void showLegalNotice() {
        // Shown only in view, after the lift, on a live activity, and until accepted; a dialog
        // already showing is not stacked.
        if (!inView || splash != null || isFinishing() || isDestroyed() || Http.accepted(this)) return;
        if (legalDialog != null && legalDialog.isShowing()) return;
        final Runnable accepted = new Runnable() { public void run() {
            if (web != null) web.requestFocus();
        } };
        AlertDialog dialog = null;
        if (!Http.accepted(this) && !isFinishing() && !isDestroyed()) {
            LinearLayout body = new LinearLayout(this);
            body.setOrientation(LinearLayout.VERTICAL);
            int side = Http.dp(this, 24);
            body.setPadding(side, Http.dp(this, 8), side, Http.dp(this, 12));
            body.addView(Http.text(this,
                    "This is a one-time notice. After you agree, it won\u2019t appear again, including after app updates. You can read it anytime in Settings.",
                    16, 0xFFE9ECF5, false));
            boolean readable;
            try {
                // Each section is a pair of title and text. An empty list or any error shows a
                // failure line instead and leaves Agree disabled.
                JSONArray sections = Http.sections(this);
                if (sections.length() == 0) throw new IllegalStateException("Legal notices are missing");
                for (int i = 0; i < sections.length(); i++) {
                    JSONArray section = sections.getJSONArray(i);
                    body.addView(Http.text(this, section.getString(0), 18, 0xFFE9ECF5, true));
                    body.addView(Http.text(this, section.getString(1), 16, 0xFFB4BED1, false));
                }
                readable = true;
            } catch (Exception e) {
                body.addView(Http.text(this,
                        "The legal notices couldn\u2019t be opened. Please close the app and try again.", 16,
                        0xFFE9ECF5, false));
                readable = false;
            }
            body.addView(Http.text(this,
                    "By choosing Agree, you confirm that you have read these notices and agree to use DalneviaSports in line with them.",
                    16, 0xFFE9ECF5, false));
            // Hidden until an accept fails.
            final TextView problem = Http.text(this, "", 16, 0xFFFBBF24, false);
            problem.setVisibility(View.GONE);
            body.addView(problem);
            final ScrollView scroll = new ScrollView(this);
            scroll.setFillViewport(false);
            scroll.setFocusable(true);
            scroll.setContentDescription("Legal notices");
            scroll.addView(body);
            // The scroll area starts at 59% of the screen's height.
            int height = Math.round(getResources().getDisplayMetrics().heightPixels * 0.59f);
            LinearLayout frame = new LinearLayout(this);
            frame.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            final AlertDialog shown = new AlertDialog.Builder(this).setTitle("Before you start").setView(frame)
                    .setPositiveButton("Agree", null).setNegativeButton("Exit app", null).setCancelable(false)
                    .create();
            dialog = shown;
            shown.setCanceledOnTouchOutside(false);
            // Back leaves the app instead of the notice.
            shown.setOnKeyListener((d, keyCode, event) -> {
                if (keyCode != KeyEvent.KEYCODE_BACK) return false;
                // Acts on the key-up, and consumes the down as well.
                if (event.getAction() == KeyEvent.ACTION_UP) finish();
                return true;
            });
            shown.show();
            // The buttons exist only after show. Replacing Agree's listener keeps the dialog open
            // when accept fails.
            shown.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(readable);
            shown.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                try {
                    Http.accept(MainActivity.this);
                } catch (RuntimeException e) {
                    // The failure text sits at the bottom, so the scroll moves there to show it.
                    problem.setText(String.valueOf(e.getMessage()));
                    problem.setVisibility(View.VISIBLE);
                    scroll.fullScroll(View.FOCUS_DOWN);
                    return;
                }
                shown.dismiss();
                accepted.run();
            });
            shown.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> finish());
            scroll.requestFocus();
            Window window = shown.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(0xFF111725));
                // Width is 760 dp or 91% of the screen's width, whichever is smaller.
                window.setLayout(Math.min(Http.dp(this, 760),
                        Math.round(getResources().getDisplayMetrics().widthPixels * 0.91f)),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            if (!"tv".equals(Http.of(this)) && shown.getWindow() != null) {
                // On phones, keep the notice inside the screen as its size changes.
                final View decor = getWindow().getDecorView();
                final View dialogDecor = shown.getWindow().getDecorView();
                final float density = getResources().getDisplayMetrics().density;
                final Runnable fit = new Runnable() { public void run() {
                    if (!shown.isShowing()) return;
                    // Room for the scroll area is the screen height, less the dialog's other parts
                    // and a 16 dp margin. For example, decor 1000, dialog 700 and scroll 560 give
                    // chrome 140; at density 2, room is 828. The area only shrinks, never grows
                    // back.
                    int chrome = dialogDecor.getHeight() - scroll.getHeight();
                    int room = decor.getHeight() - chrome - Math.round(16 * density);
                    ViewGroup.LayoutParams lp = scroll.getLayoutParams();
                    if (room > 0 && room < lp.height) {
                        lp.height = room;
                        scroll.setLayoutParams(lp);
                    }
                } };
                final View.OnLayoutChangeListener relayout = (v, l, t, r, b, ol, ot, or, ob) -> {
                    // fit runs only on size changes, and is posted so it runs after the layout
                    // pass.
                    if (r - l != or - ol || b - t != ob - ot) v.post(fit);
                };
                decor.addOnLayoutChangeListener(relayout);
                dialogDecor.addOnLayoutChangeListener(relayout);
                // The listeners and any pending fit are removed when the dialog closes.
                shown.setOnDismissListener(d -> {
                    decor.removeOnLayoutChangeListener(relayout);
                    dialogDecor.removeOnLayoutChangeListener(relayout);
                    decor.removeCallbacks(fit);
                });
                decor.post(fit);
            }
        }
        // Stays null when the second check fails.
        legalDialog = dialog;
    }

    public final void watchFrames() {
        // Attaching again while attached does nothing.
        if (frameListener != null) return;
        if (frameThread == null) {
            frameThread = new HandlerThread("dalnevia-frames", 9);
            frameThread.start();
        }
        float refreshRate = getWindowManager().getDefaultDisplay().getRefreshRate();
        // A frame is janky when it takes longer than two refresh intervals.
        final long budget = (long) (2e9 / (refreshRate > 1f ? refreshRate : 60f));
        // Frames right after coming back are counted apart.
        final long settleAt = SystemClock.uptimeMillis() + 1500;
        Window.OnFrameMetricsAvailableListener listener = new Window.OnFrameMetricsAvailableListener() {
            @Override public void onFrameMetricsAvailable(Window window, FrameMetrics m, int dropped) {
                // The first frame of a window is skipped.
                if (m.getMetric(FrameMetrics.FIRST_DRAW_FRAME) == 1) return;
                boolean slow;
                // Before S, the total duration is compared. From S, the CPU-side stages and GPU
                // time are each compared with the budget.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    slow = m.getMetric(FrameMetrics.TOTAL_DURATION) > budget;
                } else {
                    long cpu = m.getMetric(FrameMetrics.UNKNOWN_DELAY_DURATION)
                            + m.getMetric(FrameMetrics.INPUT_HANDLING_DURATION)
                            + m.getMetric(FrameMetrics.ANIMATION_DURATION)
                            + m.getMetric(FrameMetrics.LAYOUT_MEASURE_DURATION)
                            + m.getMetric(FrameMetrics.DRAW_DURATION)
                            + m.getMetric(FrameMetrics.SYNC_DURATION)
                            + m.getMetric(FrameMetrics.COMMAND_ISSUE_DURATION)
                            + m.getMetric(FrameMetrics.SWAP_BUFFERS_DURATION);
                    slow = cpu > budget || m.getMetric(FrameMetrics.GPU_DURATION) > budget;
                }
                if (SystemClock.uptimeMillis() < settleAt) {
                    backFrames.incrementAndGet();
                    if (slow) backJanky.incrementAndGet();
                    return;
                }
                // While a corner game plays, frames count toward the corner instead of the current
                // screen.
                boolean corner = mini.game != null;
                (corner ? cornerFrames : frames).incrementAndGet();
                int slot = corner ? cornerSlot : screenSlot;
                // Render-thread time in nanoseconds, never negative.
                long draw = Math.max(0L, m.getMetric(FrameMetrics.SYNC_DURATION)
                        + m.getMetric(FrameMetrics.COMMAND_ISSUE_DURATION)
                        + m.getMetric(FrameMetrics.SWAP_BUFFERS_DURATION));
                AtomicIntegerArray trail = Recent.frames;
                // Each slot owns Recent.WIDTH ints: 0 frames, 1 slow frames, 2 dropped frames, 3
                // draw time in 10 µs units, and 4 to 10 slow-frame stage times in milliseconds.
                // For example, a draw of 2,500,000 ns adds 250.
                int base = slot * Recent.WIDTH;
                trail.incrementAndGet(base);
                if (draw > 0) trail.addAndGet(base + 3, (int) Math.min(Integer.MAX_VALUE, draw / 10_000));
                if (dropped > 0) trail.addAndGet(base + 2, dropped);
                // Where a slow frame lost its time: 0 main thread, 1 drawing, 2 waiting.
                int where;
                if (slow) {
                    long main = m.getMetric(FrameMetrics.INPUT_HANDLING_DURATION)
                            + m.getMetric(FrameMetrics.ANIMATION_DURATION)
                            + m.getMetric(FrameMetrics.LAYOUT_MEASURE_DURATION)
                            + m.getMetric(FrameMetrics.DRAW_DURATION);
                    long render = m.getMetric(FrameMetrics.SYNC_DURATION)
                            + m.getMetric(FrameMetrics.COMMAND_ISSUE_DURATION)
                            + m.getMetric(FrameMetrics.SWAP_BUFFERS_DURATION);
                    long wait = m.getMetric(FrameMetrics.UNKNOWN_DELAY_DURATION);
                    // The largest of the three wins, with ties going to main and then drawing. For
                    // example, main 12 ms, render 30 ms and wait 5 ms gives 1.
                    if (main >= render && main >= wait) where = 0;
                    else if (render >= wait) where = 1;
                    else where = 2;
                } else {
                    where = -1;
                }
                if (corner) {
                    cornerDrawUs.addAndGet(draw / 1000);
                    if (where == 1) cornerJankyDraw.incrementAndGet();
                }
                if (slow) {
                    (corner ? cornerJanky : janky).incrementAndGet();
                    // Offset by 3 for the corner, so a slow page frame waiting lands in 2, and a
                    // slow corner frame waiting in 5.
                    slowWhere.incrementAndGet((corner ? WHERE.length : 0) + where);
                    long unknownDelay = m.getMetric(FrameMetrics.UNKNOWN_DELAY_DURATION);
                    long input = m.getMetric(FrameMetrics.INPUT_HANDLING_DURATION);
                    long layout = m.getMetric(FrameMetrics.ANIMATION_DURATION)
                            + m.getMetric(FrameMetrics.LAYOUT_MEASURE_DURATION);
                    long drawn = m.getMetric(FrameMetrics.DRAW_DURATION);
                    long sync = m.getMetric(FrameMetrics.SYNC_DURATION);
                    long issue = m.getMetric(FrameMetrics.COMMAND_ISSUE_DURATION)
                            + m.getMetric(FrameMetrics.SWAP_BUFFERS_DURATION);
                    long gpu = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? m.getMetric(FrameMetrics.GPU_DURATION) : 0L;
                    trail.incrementAndGet(base + 1);
                    trail.addAndGet(base + 4, (int) (unknownDelay / 1_000_000L));
                    trail.addAndGet(base + 5, (int) (input / 1_000_000L));
                    trail.addAndGet(base + 6, (int) (layout / 1_000_000L));
                    trail.addAndGet(base + 7, (int) (drawn / 1_000_000L));
                    trail.addAndGet(base + 8, (int) (sync / 1_000_000L));
                    trail.addAndGet(base + 9, (int) (issue / 1_000_000L));
                    trail.addAndGet(base + 10, (int) (gpu / 1_000_000L));
                }
                if (!corner) {
                    // Counters for a screen are created the first time it draws a frame.
                    AtomicLongArray counts = byScreen.get(screen);
                    if (counts == null) {
                        counts = new AtomicLongArray(4);
                        byScreen.put(screen, counts);
                    }
                    counts.incrementAndGet(0);
                    if (slow) counts.incrementAndGet(1);
                    if (where == 1) counts.incrementAndGet(2);
                    counts.addAndGet(3, draw / 1000);
                }
            }
        };
        // Stored before adding and cleared if the window refuses, so a later watchFrames can try
        // again.
        frameListener = listener;
        try {
            getWindow().addOnFrameMetricsAvailableListener(listener, new Handler(frameThread.getLooper()));
        } catch (RuntimeException e) {
            frameListener = null;
        }
    }

    /**
     * Prepares for leaving to the player. The startup sound fades over 250 ms if it has played, or
     * closes at once. The page stays pre-rastered, Verifier drops its pages, and a corner game is
     * released.
     */
    public final void willPlay() {
        awayForPlayback = true;
        if (sound.playedAt != 0) sound.close(250, "playback-faded");
        else sound.close(0, "playback-before-start");
        keepDrawn(true);
        Verifier.host(null);
        GamePlayer game = mini.game;
        if (game != null) {
            mini.let();
            game.release();
            Telemetry.count("mini.stopped");
        }
    }

    /**
     * Content type by file extension, checked in order, with anything else as octet-stream. For
     * example, "/a/b.mjs" gives text/javascript.
     */
    public static String mime(String path) {
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".js") || path.endsWith(".mjs")) return "text/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".svg")) return "image/svg+xml";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
        if (path.endsWith(".webp")) return "image/webp";
        if (path.endsWith(".woff2")) return "font/woff2";
        if (path.endsWith(".ttf")) return "font/ttf";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    /** The host of one quick check: the screen it runs on and the bridge its progress goes through. */
    public static final class ClipBoard {
        public final MainActivity activity;
        public final Bridge bridge;

        public ClipBoard(MainActivity activity, Bridge bridge) {
            this.activity = activity;
            this.bridge = bridge;
        }

        /** Our own servers as "host" or "host:port", a fresh list on every call. */
        public java.util.ArrayList<String> ours() {
            // A host keeps its port only when one is given: a base with host h and port 8443 gives
            // "h:8443", and one without a port gives "h". Bases without a host are skipped, and
            // duplicates appear once.
            java.util.ArrayList<String> out = new java.util.ArrayList<>();
            for (String base : Updater.addresses(activity)) {
                Uri u = Uri.parse(base);
                String h = u.getHost();
                if (h == null) continue;
                String entry = u.getPort() > 0 ? h + ":" + u.getPort() : h;
                if (!out.contains(entry)) out.add(entry);
            }
            return out;
        }

        /** What else keeps the TV busy: hidden pages open, listings loading, a game in the corner. */
        public JSONObject busy() {
            int hidden;
            // The open-page count is read under the PAGES lock.
            synchronized (Sniffer.PAGES) {
                hidden = Sniffer.PAGES.open;
            }
            return Qr.of("hiddenPages", hidden, "listings", Catalog.loading.size(),
                    "corner", activity.mini != null && activity.mini.game != null);
        }
    }
}
