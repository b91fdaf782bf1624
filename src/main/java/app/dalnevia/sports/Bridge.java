package app.dalnevia.sports;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import org.json.JSONObject;

/**
 * The page's door to the app, added to the WebView as "DalneviaNative". Page calls arrive on the
 * WebView's JavaBridge thread; events go back through {@link #emit}. Its hooks into Control,
 * Catalog, Verifier, Diagnostics, UpdateRun and Sync are set here and cleared by
 * MainActivity.dropWeb.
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

        onControl = () -> emit(Qr.of("summary", Control.summary()), "control");
        onRelease = code -> emit(Qr.of("kind", "available", "code", code), "update");
        homeReady = () -> emit(null, "home");
        ready = id -> emit(Qr.of("id", id), "ready");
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

    /** Same as {@link #emit}, name first. */
    public void fire(String name, JSONObject body) {
        emit(body, name);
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
}
