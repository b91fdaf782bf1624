package app.dalnevia.sports;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebSettings;

import androidx.webkit.WebViewStartUpConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.app.Activity;
import android.os.Bundle;

// The application object; runs the startup sequence.
public class App extends Application {
    /** True in the :stage and :link processes. */
    public static boolean stageProcess;

    /** Opens once the startup thread has finished its setup. */
    public static final CountDownLatch up = new CountDownLatch(1);

    /**
     * Set only in the main process, after the stage check in onCreate; it stays null in the :stage
     * and :link processes.
     */
    public static App context;

    /**
     * Makes daemon threads named after the tag and a running number, at a priority
     * chosen by the tag.
     */
    public static ThreadFactory quiet(String tag) {
        // Values are Linux nice levels as used by Process.setThreadPriority: 0 is the default, and
        // 3 and 9 run behind it, with higher numbers getting less CPU.
        int priority;
        switch (tag) {
            case "dalnevia-work":
            case "dalnevia-verify":
            case "dalnevia-verify-quick":
                priority = 3;
                break;
            case "dalnevia-bridge-paged":
                priority = 3;
                break;
            case "dalnevia-bridge-quick":
                priority = Process.THREAD_PRIORITY_DEFAULT;
                break;
            case "dalnevia-bridge-verify":
                priority = 3;
                break;
            default:
                priority = 9;
        }
        // Each factory numbers its own threads from 1, so "dalnevia-work" gives dalnevia-work-1,
        // dalnevia-work-2 and so on.
        AtomicInteger seq = new AtomicInteger();
        return task -> {
            // The priority is set from inside the new thread because setThreadPriority without a
            // thread id applies to the calling thread.
            Thread t = new Thread(() -> { Process.setThreadPriority(priority); task.run(); }, tag + "-" + seq.incrementAndGet());
            // As daemon threads, they never keep the process from exiting.
            t.setDaemon(true);
            return t;
        };
    }

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // getProcessName needs API 28, so older versions read the cmdline directly.
        String process;
        if (Build.VERSION.SDK_INT >= 28) process = Application.getProcessName();
        else {
            try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
                // The cmdline holds the arguments separated by NUL bytes, and only the first one
                // is kept. A name longer than 256 bytes is cut off.
                byte[] buf = new byte[256];
                int len = in.read(buf);
                // An empty file makes read return -1, so end stays 0 and the name is empty.
                int end = 0; while (end < len && buf[end] != 0) end++;
                process = new String(buf, 0, Math.max(0, end), StandardCharsets.UTF_8);
            } catch (IOException e) { process = ""; }
        }
        // A null or empty name counts as the main process.
        stageProcess = process != null
            && (process.endsWith(":stage") || process.endsWith(":link"));
        // Only the main process prepares the startup sound.
        if (!stageProcess) StartupSound.early = new StartupSound(base, true, false);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // The stage and link processes do none of the app's own setup.
        if (stageProcess) return;
        context = this;
        Prefs.sp = getSharedPreferences("elixrsports", Context.MODE_PRIVATE);
        Health.sp = getSharedPreferences("health", Context.MODE_PRIVATE);
        Discovery.sp = getSharedPreferences("discovery", Context.MODE_PRIVATE);
        // The crash handler is installed at most once per process, and only while
        // Telemetry.appContext is unset.
        if (Telemetry.appContext == null) {
            Telemetry.appContext = getApplicationContext();
            // Report uncaught exceptions, then hand them on to the previous handler.
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Telemetry$$ExternalSyntheticLambda5(previous));
            Telemetry.run(new App$$ExternalSyntheticLambda5(17));
        }

        registerActivityLifecycleCallbacks(new App.InUse());
        // Setup runs off the main thread. Every activity except MainActivity blocks on up until
        // this thread opens it.
        new Thread(() -> {
            // On a TV that was not left open, bind to the stage process right away.
            if ("tv".equals(Http.of(this)) && !new File(getNoBackupFilesDir(), "left-open").exists()) {
                StageClient client = StageClient.get(this);
                synchronized (client) {
                    client.bind(true);
                }
            }
            try {
                Prefs.upgrade(this);
                Http.accepted(this);
                Control.changed = new App$$ExternalSyntheticLambda5(0);
                Control.load(this);
                Qr.get();
                DaddyLive.init();
            } finally {
                // Activities wait on this latch, so it opens even when setup fails.
                up.countDown();
            }
            // This is reached only when setup did not throw. An exception in the try block skips
            // everything below, although the latch still opens.
            Telemetry.count("app.start");
            // Load today's scoreboards for the shown, scheduled groups, ordered by the followed leagues.
            HashSet<String> favs = Catalog.followedLeagues();
            ArrayList<Sports.Group> wanted = new ArrayList<>(Sports.ALL);
            // Groups are requested in the order of the key built from favs. Hidden and unscheduled
            // groups are skipped inside the loop.
            wanted.sort(Comparator.comparingInt(new Catalog$$ExternalSyntheticLambda1(1, favs)));
            for (Sports.Group g : wanted) {
                if (!Prefs.shown(g.id)) continue;
                if (!g.scheduled()) continue;
                Catalog.scoreboard(g, Schedule.day(0));
            }
            Catalog.work.execute(new App$$ExternalSyntheticLambda5(2));
            // Runs on the main thread 3000 ms, that is 3 s, after the scoreboard requests were
            // made.
            new Handler(Looper.getMainLooper())
                .postDelayed(new App$$ExternalSyntheticLambda5(3), 3000);
        }, "dalnevia-start").start();
        // Start the WebView provider up on a background executor.
        try {
            // Core size 0 with an unbounded queue means at most one thread ever runs the tasks. It
            // starts when work arrives and exits after 10 s idle.
            ThreadPoolExecutor webStartupExecutor = new ThreadPoolExecutor(
                0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> new Thread(r, "DalneviaWebStart"));
            WebViewStartUpConfig config = new WebViewStartUpConfig.Builder(webStartupExecutor).build();
            SyncStore callback = new SyncStore(this);
            webStartupExecutor.execute(new Ui$$ExternalSyntheticLambda1(config, callback, this, 9));
        } catch (Throwable e) {
            // Without that start-up, take the user agent's Chrome version from the WebView on a thread of its own.
            new Thread(() -> {
                try {
                    Matcher m = Pattern.compile("Chrome/(\\d+)")
                        .matcher(WebSettings.getDefaultUserAgent(this));
                    // Only the major version comes from the device; the rest of the string is a
                    // fixed desktop form.
                    Http.userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36"
                        + " (KHTML, like Gecko) Chrome/" + (m.find() ? m.group(1) : "141")
                        + ".0.0.0 Safari/537.36";
                } catch (Exception ignored) {}
            }, "agent").start();
        }

    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The stage and link processes do no trim handling and never touch Ui.logos.
        if (stageProcess) return;
        // One counter per level, for example "mem.trim.20".
        Telemetry.count("mem.trim." + level);
        // Levels compare as numbers: RUNNING_LOW is 10 and UI_HIDDEN is 20. Every level that runs
        // this task also evicts logos, while 10 and 15 evict logos without it.
        if (level >= TRIM_MEMORY_UI_HIDDEN) Telemetry.run(new App$$ExternalSyntheticLambda5(15));
        // From RUNNING_LOW up, drop the cached logos.
        if (level >= TRIM_MEMORY_RUNNING_LOW) Ui.logos.evictAll();
    }

    /** Counts started activities to know when the app leaves the foreground. */
    public static final class InUse implements Application.ActivityLifecycleCallbacks {
            /**
             * Started activities not yet stopped; 0 means the app is in the background.
             */
            public int started;
            /**
             * False until the first foreground entry, so the first entry is reported as "start" and
             * later ones as "return".
             */
            public boolean everIn;

            @Override
            public void onActivityCreated(Activity a, Bundle b) {
                // MainActivity does not wait for the startup thread.
                if (a instanceof MainActivity) return;
                // The first activity that claims the early startup sound reports it.
                StartupSound early = StartupSound.early;
                // The field is cleared before the claim, so only the first activity created here gets
                // to report the sound.
                StartupSound.early = null;
                if (early != null && early.claim(true)) early.report();
                // Other activities wait until the startup thread has finished its setup.
                try { App.up.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }

            @Override public void onActivityDestroyed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}

            @Override
            public void onActivityStarted(Activity a) {
                // Only the step from 0 to 1 starts polling and reports the entry.
                if (started++ > 0) return;
                Context context = a.getApplicationContext();
                Control.poller().execute(new Control$$ExternalSyntheticLambda0(context, true, 0));
                String how = everIn ? "return" : "start";
                Telemetry.run(new Telemetry$$ExternalSyntheticLambda0(System.currentTimeMillis(), how));
                everIn = true;
            }

            @Override
            public void onActivityStopped(Activity a) {
                // Only the last stop acts. The reset keeps a stray stop from leaving the count below
                // zero.
                if (--started > 0) return;
                started = 0;
                Context context = a.getApplicationContext();
                Control.poller().execute(new Control$$ExternalSyntheticLambda0(context, false, 0));
                Telemetry.run(new App$$ExternalSyntheticLambda5(18));
            }
        }
}
