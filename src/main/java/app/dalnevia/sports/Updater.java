package app.dalnevia.sports;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * The app's own server and its updates: the base URLs every own request starts from, and the
 * install of an offered version (download, length, SHA-256 and signer checks, installer).
 */
public final class Updater {
    /** The main base, then the backup; each ends with "/". */
    public static final String[] BASES = {
        "https://sports-control.example/control/sports/",
        "https://sports-control.example/backup/sports/",
    };
    /** The release file's name under each base. */
    public static final String APK = "DalneviaSports.apk";
    public static final String STATUS = "app.dalnevia.sports.UPDATE_STATUS";
    /** Carried by this process's own status intents; answers without it are ignored. */
    private static final String TOKEN = java.util.UUID.randomUUID().toString();

    public final Context context;

    public Updater(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The app's own base URLs, main (0) then backup (1); a fresh list on each call. */
    public static ArrayList<String> addresses(Context c) {
        ArrayList<String> out = new ArrayList<>();
        for (String base : BASES) out.add(base);
        return out;
    }

    /**
     * Downloads the offered version (Text.Names: taken = version code, nets = URLs, networks =
     * SHA-256, serial = size), checks it and hands it to the package installer. The two events
     * are not used. Throws with a message for the page when anything fails.
     */
    public void install(Text.Names offer, Object unusedA, Object unusedB) throws Exception {
        final long size = offer.serial;
        final String sha256 = (String) offer.networks;
        ArrayList<?> urls = (ArrayList<?>) offer.nets;
        String key = "update-" + offer.taken;
        synchronized (UpdateStaging.class) {
            if (!UpdateStaging.active.add(key)) throw new IOException("The update is already on its way.");
        }
        File dir = new File(context.getCacheDir(), "updates");
        dir.mkdirs();
        try (UpdateStaging.Lease lease = new UpdateStaging.Lease(new File(dir, offer.taken + ".apk"), key)) {
            IOException last = null;
            for (Object u : urls) {
                final String url = (String) u;
                final UpdateDownloadDiagnostics.Trace trace = new UpdateDownloadDiagnostics.Trace();
                UpdateRun.say("update", Qr.of("kind", "downloading", "versionCode", offer.taken, "size", size));
                try {
                    Http.run(lease.file, () -> download(url, lease.file, size, trace),
                            (attempt, state, reason, e) -> Recent.note("update", attempt + " " + state + " " + reason));
                    last = null;
                    break;
                } catch (IOException e) {
                    last = e;
                    failed(url, trace, e);
                    if (Thread.currentThread().isInterrupted()) break;
                }
            }
            if (last != null) throw last;
            UpdateRun.say("update", Qr.of("kind", "checking", "versionCode", offer.taken));
            UpdateStaging.verify(lease.file, size, sha256);
            LinkedHashMap<String, Object> evidence = new LinkedHashMap<>();
            String refused;
            try {
                refused = Qr.inspect(new SyncStore(context), lease.file, context.getPackageName(),
                        offer.taken, null, evidence);
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                refused = "installedMissing";
            }
            if (refused != null) {
                Recent.note("update", "refused: " + refused);
                Telemetry.count("update.refused." + refused);
                throw new IOException("The update isn't from us and wasn't installed.");
            }
            hand(lease.file, offer.taken);
        }
    }

    /** One attempt: GET the whole file, identity encoding, refusing a wrong length. */
    public static void download(String url, File target, long size, UpdateDownloadDiagnostics.Trace trace)
            throws IOException {
        trace.startedNanos = System.nanoTime();
        trace.bytes = 0;
        trace.phase = "connect";
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        try {
            h.setConnectTimeout(10000);
            h.setReadTimeout(20000);
            h.setRequestProperty("User-Agent", "DalneviaSports/1.7.2");
            h.setRequestProperty("Accept-Encoding", "identity");
            trace.phase = "response";
            trace.httpStatus = h.getResponseCode();
            if (trace.httpStatus != 200) throw new IOException("http " + trace.httpStatus);
            trace.expected = h.getContentLength();
            if (trace.expected >= 0 && trace.expected != size)
                throw new UpdateDownloadRetry.IntegrityException("The update on the server isn't the one offered.");
            trace.phase = "body";
            byte[] buf = new byte[64 * 1024];
            try (InputStream in = h.getInputStream(); FileOutputStream out = new FileOutputStream(target)) {
                for (int n; (n = in.read(buf)) > 0; ) {
                    if (Thread.currentThread().isInterrupted())
                        throw new java.io.InterruptedIOException("The update download was interrupted.");
                    trace.bytes += n;
                    if (trace.bytes > size)
                        throw new UpdateDownloadRetry.IntegrityException("The update is larger than offered.");
                    out.write(buf, 0, n);
                }
                out.getFD().sync();
            }
            if (trace.bytes != size) throw new java.io.EOFException("unexpected end of stream");
            trace.phase = "done";
        } finally {
            h.disconnect();
        }
    }

    /** Keeps a failed download's facts for the report. */
    public static void failed(String url, UpdateDownloadDiagnostics.Trace trace, IOException e) {
        JSONObject entry = new JSONObject(Chip.fields(url, trace, e));
        Qr.put(entry, "at", System.currentTimeMillis());
        synchronized (Telemetry.class) {
            Telemetry.updateFailures = Telemetry.first(entry, Telemetry.updateFailures, 20);
            Telemetry.dirty = true;
        }
        Telemetry.later();
    }

    /**
     * Copies the checked file into a package installer session and commits it; the installer asks
     * the person to confirm (STATUS_PENDING_USER_ACTION), and its answer goes to the page.
     */
    public void hand(File apk, int versionCode) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        int id = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                session.fsync(out);
            }
            listen();
            Intent status = new Intent(STATUS).setPackage(context.getPackageName()).putExtra("token", TOKEN);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            session.commit(PendingIntent.getBroadcast(context, versionCode, status, flags).getIntentSender());
        } catch (IOException | RuntimeException e) {
            installer.abandonSession(id);
            throw e;
        }
        UpdateRun.say("update", Qr.of("kind", "installing", "versionCode", versionCode));
    }

    public static boolean listening;

    /** The installer's answers: a confirmation screen is shown, an outcome goes to the page. */
    public void listen() {
        synchronized (Updater.class) {
            if (listening) return;
            listening = true;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                if (!TOKEN.equals(intent.getStringExtra("token"))) return;
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (status == PackageInstaller.STATUS_SUCCESS) {
                    UpdateRun.say("update", Qr.of("kind", "installed"));
                } else {
                    String why = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    Recent.note("update", "installer: " + status + " " + why);
                    UpdateRun.say("update", Qr.of("kind", "error", "message",
                            status == PackageInstaller.STATUS_FAILURE_ABORTED
                                    ? "The update was cancelled." : "The update couldn't be installed."));
                }
            }
        };
        IntentFilter filter = new IntentFilter(STATUS);
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(receiver, filter);
    }
}
