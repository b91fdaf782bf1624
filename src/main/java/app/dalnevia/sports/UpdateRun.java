package app.dalnevia.sports;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The running update jobs (keyed, so one job runs once; each removes itself, SyncUiTask 17) and the
 * page listening to them.
 */
public final class UpdateRun {
    /** Lock for {@link #page}. */
    public static final Object unheard = new Object();
    /** The page told about update progress and errors; null while no page is up. */
    public static PageListener page;
    public static final ConcurrentHashMap<String, Thread> running = new ConcurrentHashMap<>();

    private UpdateRun() {}

    /** Tells the page, if one is listening. Any thread. */
    public static void say(String name, JSONObject body) {
        PageListener to;
        synchronized (unheard) { to = page; }
        if (to != null) to.accept(name, body);
    }

    /**
     * The version the signed control file offers, section "update" {versionCode, versionName,
     * size, sha256, notes}, fetched as DalneviaSports.apk from each own base; null when none newer
     * than this build (38) is offered.
     */
    public static Text.Names offered(Context c) {
        JSONObject u = Control.section("update");
        int code = u.optInt("versionCode");
        long size = u.optLong("size");
        String sha256 = u.optString("sha256", "").toLowerCase(java.util.Locale.ROOT);
        if (code <= 38 || size <= 0 || !sha256.matches("[0-9a-f]{64}")) return null;
        ArrayList<String> urls = new ArrayList<>();
        for (String base : Updater.addresses(c)) urls.add(base + Updater.APK);
        return new Text.Names(code, u.optString("versionName", ""), urls, sha256, size, u.optString("notes", ""));
    }

    /** Starts installing the offer on its own thread; false when that version is already running. */
    public static boolean start(Context c, Text.Names offer) {
        String key = "install-" + offer.taken;
        Thread t = new Thread(new SyncUiTask(new SyncUiTask(new Updater(c), offer, 5), key, 17), "dalnevia-update");
        if (running.putIfAbsent(key, t) != null) return false;
        t.start();
        return true;
    }
}
