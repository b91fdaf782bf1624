package app.dalnevia.sports;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

/**
 * Watches the screen while it is in view (MainActivity.onStart, on the telemetry thread): once a
 * minute the device record takes its memory reading, and the main thread is pinged; a ping that is
 * still unanswered at the next minute is noted as a stall.
 */
public final class Watchdog {
    /** The activity last started; null before the first start. */
    public static volatile MainActivity watched;
    /** When the unanswered ping was sent (uptime ms), 0 when answered. */
    public static volatile long pingAt;
    public static boolean started;

    private Watchdog() {}

    public static void ui(MainActivity activity) {
        watched = activity;
        final Context app = activity.getApplicationContext();
        synchronized (Watchdog.class) {
            if (started) return;
            started = true;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        Telemetry.worker().scheduleWithFixedDelay(() -> {
            MainActivity a = watched;
            if (a == null || !a.inView) return;
            Recent.minute(app);
            long sent = pingAt;
            if (sent != 0) {
                long late = SystemClock.uptimeMillis() - sent;
                Recent.note("stall", "main thread busy " + late + " ms");
                Telemetry.count("ui.stall");
                return;
            }
            pingAt = SystemClock.uptimeMillis();
            main.post(() -> pingAt = 0);
        }, 0, 1, TimeUnit.MINUTES);
    }
}
