package app.dalnevia.sports;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the page's part under Robolectric, where no JavaScript runs: starts the app as the program
 * starts (App, the run's control document, MainActivity created, started, resumed, shown), then calls
 * the Bridge's page methods on a "JavaBridge" thread while it drives the main looper one task at a
 * time, its clock kept in step with real time, and records each event the Bridge sends the page.
 * It follows the page MainActivity holds: a rebuilt one takes the calls and its events are read.
 * Call from the test (main) thread of a Robolectric test.
 */
public final class Page {
    /** One event sent to the page: DalneviaPage.on(name, body); body null for none. */
    public static final class Event {
        public final String name;
        public final JSONObject body;

        Event(String name, JSONObject body) { this.name = name; this.body = body; }

        @Override public String toString() { return name + " " + body; }
    }

    public final App app;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** The page MainActivity holds now, and its Bridge. */
    public WebView web;
    public Bridge bridge;
    /** Every event seen, in order. */
    public final List<Event> events = new ArrayList<>();
    /** Told of each event as it is seen. */
    public Consumer<Event> onEvent;
    /** Run after each main-thread task. */
    public Runnable onStep;
    /** Told when MainActivity has built a new page and the calls go to it. */
    public Runnable onPage;

    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private ShadowWebView shadowWeb;
    private final long realStart = System.nanoTime(), clockStart = SystemClock.uptimeMillis();
    private String lastScript;
    private int ids;

    private Page(MainActivity activity, ActivityController<MainActivity> controller) {
        this.app = (App) activity.getApplication();
        this.controller = controller;
        this.activity = activity;
        follow();
        lastScript = shadowWeb.getLastEvaluatedJavascript();
    }

    /** Takes up the page MainActivity holds when it is a new one; its scripts are read from the first. */
    private void follow() {
        if (activity.web == null || activity.web == web || activity.bridge == null) return;
        boolean rebuilt = web != null;
        web = activity.web;
        bridge = activity.bridge;
        shadowWeb = shadowOf(web);
        lastScript = null;
        if (rebuilt && onPage != null) onPage.run();
    }

    /**
     * Starts the app: waits for App's start thread, turns the device's media volume up (Robolectric's
     * is 0, a muted device) so the startup sound may play, puts the run's control document in place
     * (system property stand-in.control, default stubs/server/control.json) and loads it, then
     * builds MainActivity (created, started, resumed, visible) and runs the main looper until its page and Bridge exist.
     */
    public static Page start() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        if (!App.up.await(60, TimeUnit.SECONDS)) throw new IllegalStateException("App did not come up");
        // App's early sound may have heard the volume before this line, so MainActivity makes its
        // own, as it does when there is no early one to claim.
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        StartupSound.early = null;
        File control = new File(app.getFilesDir(), "control/control.json");
        control.getParentFile().mkdirs();
        Files.copy(new File(System.getProperty("stand-in.control", "stubs/server/control.json")).toPath(),
                control.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Control.appContext = null;
        Control.load(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 30_000;
        while (activity.bridge == null && System.currentTimeMillis() < end) {
            surface(activity);
            if (!looper.isIdle()) looper.runOneTask();
            else { ShadowSystemClock.advanceBy(Duration.ofMillis(10)); Thread.sleep(10); }
        }
        if (activity.bridge == null) throw new IllegalStateException("MainActivity built no page");
        return new Page(activity, controller);
    }

    /** Another device's Sync, on a store of its own; the app's own hears of removals as before. */
    public Sync otherSync(String name) {
        Consumer<List<String>> gone = Prefs.goneTo;
        Sync other = new Sync(app);
        Prefs.goneTo = gone;
        other.state = new SyncStore(new File(app.getFilesDir(), name + System.nanoTime()));
        return other;
    }

    /**
     * A second device on the home network: the app's own Sync on a store of its own, started as the
     * app starts its own with its page in view (told its events by listener), its service registered.
     * The network's part, which Robolectric doesn't carry between two apps, is played: the app's own
     * search finds that service, resolved to this machine, as Android reports it.
     */
    public Sync nearby(String name, PageListener listener) {
        Sync mine = bridge.sync;
        Sync other = otherSync(name);
        other.page = listener;
        other.inView = true;
        other.lifted();
        // The other's sync thread sets registration just before it registers the service.
        drive(10_000, () -> other.lan != null && other.lan.registration != null && mine.lan != null && mine.lan.discovery != null
                && shadowOf(other.lan.nsd).getRegisteredServiceInfo(other.lan.registration) != null);
        if (mine.lan == null || mine.lan.discovery == null) throw new IllegalStateException("the app is not looking for devices");
        NsdManager nsd = other.lan.nsd;
        NsdServiceInfo found = shadowOf(nsd).getRegisteredServiceInfo(other.lan.registration);
        if (found == null) throw new IllegalStateException("the other device's service isn't registered");
        mine.lan.discovery.onServiceFound(found);
        drive(5_000, () -> shadowOf(nsd).getResolveListeners(found) != null);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(found.getServiceName());
        resolved.setServiceType(found.getServiceType());
        resolved.setPort(found.getPort());
        resolved.setHost(InetAddress.getLoopbackAddress());
        shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(resolved);
        drive(5_000, () -> mine.lan.nearby.containsKey(other.lanId));
        return other;
    }

    /**
     * Makes the device a TV; called before App is created (the test class is marked
     * {@code @LazyApplication(LazyLoad.ON)}). Its configuration, UiModeManager's mode and the
     * leanback and touchscreen features are set as Http.of reads them, and binding the app's own
     * StageService is answered by the service Robolectric builds, through its own onBind binder.
     */
    public static void tv() {
        System.setProperty("robolectric.bindRealServices", "true");
        // Read afresh, as in a new process: the classes may have served another test class.
        Http.tv = null;
        StageClient.one = null;
        StageClient.usable = true;
        Context system = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext();
        shadowOf((UiModeManager) system.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        ShadowPackageManager features = shadowOf(system.getPackageManager());
        features.setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        features.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        RuntimeEnvironment.setQualifiers("television"); // App is created here
    }

    /**
     * Android's part for the launch stage on a TV: the StageView in the window gets its surface
     * (Robolectric's SurfaceView holder has none and tells no callback).
     */
    static void surface(MainActivity activity) {
        StageView stage = activity.stage;
        if (stage == null || stage.surface != 0) return;
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder fake = stage.getHolder();
        stage.surfaceCreated((SurfaceHolder) Proxy.newProxyInstance(Page.class.getClassLoader(), new Class<?>[] { SurfaceHolder.class },
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args)));
    }

    /** Calls a Bridge page method with args (JSON text, may be empty); its answer {id, value|error}. */
    public JSONObject call(String method, String args) throws Exception {
        return call(method, args, 60_000);
    }

    /** The same with a timeout in ms; null when no answer came in time. */
    public JSONObject call(String method, String args, long timeoutMs) throws Exception {
        java.lang.reflect.Method m = Bridge.class.getMethod(method, String.class, String.class);
        if (m.getAnnotation(android.webkit.JavascriptInterface.class) == null)
            throw new IllegalArgumentException(method + " is no page method");
        follow();
        Bridge bridge = this.bridge;
        String id = "p" + ++ids;
        int from = events.size();
        Throwable[] failed = new Throwable[1];
        Thread caller = new Thread(() -> {
            try { m.invoke(bridge, id, args == null ? "" : args); }
            catch (Throwable e) { failed[0] = e; }
        }, "JavaBridge");
        caller.start();
        Event answer = await(from, e -> "answer".equals(e.name) && e.body != null && id.equals(e.body.optString("id")),
                timeoutMs);
        caller.join(1000);
        if (failed[0] != null) throw new RuntimeException(method + " failed", failed[0]);
        return answer == null ? null : answer.body;
    }

    /** The first event from index from on that matches, driving the main looper up to timeoutMs; or null. */
    public Event await(int from, java.util.function.Predicate<Event> match, long timeoutMs) {
        Event[] found = new Event[1];
        int[] next = { from };
        drive(timeoutMs, () -> {
            while (found[0] == null && next[0] < events.size()) {
                Event e = events.get(next[0]++);
                if (match.test(e)) found[0] = e;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The next event named name from now on, or null after timeoutMs. */
    public Event await(String name, long timeoutMs) {
        return await(events.size(), e -> name.equals(e.name), timeoutMs);
    }

    /** Drives the main looper for ms of real time. */
    public void run(long ms) {
        drive(ms, () -> false);
    }

    /**
     * Drives the main looper until done or ms of real time have passed: one task at a time, each
     * new script the WebView is given recorded as an event, the clock moved on with real time.
     */
    public boolean drive(long ms, BooleanSupplier done) {
        long end = System.nanoTime() + ms * 1_000_000L;
        while (!done.getAsBoolean()) {
            if (!looper.isIdle()) {
                looper.runOneTask();
                follow();
                String script = shadowWeb.getLastEvaluatedJavascript();
                if (script != lastScript) {
                    lastScript = script;
                    Event e = parse(script);
                    if (e != null) {
                        events.add(e);
                        if (onEvent != null) onEvent.accept(e);
                    }
                }
                if (onStep != null) onStep.run();
                continue;
            }
            if (System.nanoTime() > end) return false;
            long now = clockStart + (System.nanoTime() - realStart) / 1_000_000L;
            long clock = SystemClock.uptimeMillis();
            if (now > clock) ShadowSystemClock.advanceBy(Duration.ofMillis(now - clock));
            else try { Thread.sleep(2); } catch (InterruptedException e) { return false; }
        }
        return true;
    }

    /** window.DalneviaPage&&DalneviaPage.on("name",body) -> Event; null for any other script. */
    static Event parse(String script) {
        String head = "window.DalneviaPage&&DalneviaPage.on(";
        if (script == null || !script.startsWith(head) || !script.endsWith(")")) return null;
        try {
            org.json.JSONArray both = new org.json.JSONArray("[" + script.substring(head.length(), script.length() - 1) + "]");
            return new Event(both.getString(0), both.optJSONObject(1));
        } catch (org.json.JSONException e) {
            return null;
        }
    }
}
