package app.dalnevia.sports;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Pattern;

import org.json.JSONObject;
import android.opengl.Matrix;
import android.os.Looper;
import android.util.SparseArray;
import androidx.media3.common.audio.AudioBecomingNoisyManager$AudioBecomingNoisyReceiver;
import androidx.media3.common.util.SystemHandlerWrapper;
import androidx.media3.common.util.TimedValueQueue;
import androidx.media3.exoplayer.ExoPlayerImpl$ComponentListener;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.text.SubtitleParser$Factory;
import androidx.media3.extractor.text.SubtitleTranscodingTrackOutput;
import java.util.Set;

/**
 * Applies the web-page fixes pushed over the control document.
 *
 * The "web" section of the control document lists, for one build, the fix
 * files with their paths and sha256 hashes. This downloads them in the
 * background into a directory named after the set's id; once all files
 * are in place the set is ready and is handed out by {@link #whole}.
 * A set marked bad is never handed out again.
 */
public abstract class WebFix {

    /**
     * The "Dalnevia" prefix keeps these log lines apart from the control ones, which use
     * "DalneviaControl".
     */
    private static final String TAG = "DalneviaWebFix";

    /** Paths with funny characters are refused. */
    public static final Pattern PATH = Pattern.compile("[A-Za-z0-9._/-]{1,120}");
    /**
     * Lowercase only: files() lowercases a hash before matching, so uppercase hex in the document
     * is still accepted. The same check filters the stored bad list.
     */
    public static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");

    /** A failed fetch of the same set isn't retried sooner than this unless forced. */
    private static final long RETRY_MS = 10L * 60 * 1000;

    /** Prefs file: the ready set, the bad ones, the current build. */
    private static final String STORE = "elixrsports_webfix";
    /** The build these files are written for; others are throwaway. */
    private static final long BUILD = 38;
    /** How many bad ids are remembered. */
    private static final int KEEP_BAD = 20;

    /** The id of the set in use, whose directory tidy leaves alone. */
    public static volatile String inUse;

    /** The single background thread the fix work runs on. */
    public static ScheduledExecutorService worker;
    public static boolean listening;
    /** The latest fetch failed: we don't retry it before this time. */
    public static String failed;
    /**
     * Set from SystemClock.elapsedRealtime(), so wall-clock changes don't shorten or stretch the
     * wait. It is read and written together with failed under the class lock.
     */
    public static long failedAt;

    /**
     * Created lazily under the class lock so that only one executor ever exists. Work queued on it
     * runs one task at a time.
     */
    public static ScheduledExecutorService worker() {
        synchronized (WebFix.class) {
            if (worker == null) worker = Executors.newSingleThreadScheduledExecutor(App.quiet("dalnevia-webfix"));
            return worker;
        }
    }

    public static SharedPreferences store(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        // Fix files are only meaningful for the build they were written
        // for: with another build nothing stored is valid anymore.
        if (prefs.getInt("build", 0) != BUILD) {
            // The build is stored as an int and compared against the long BUILD by widening.
            // clear() drops the ready id, the bad list and any proven id together.
            prefs.edit().clear().putInt("build", (int) BUILD).apply();
        }
        return prefs;
    }

    /**
     * Removes all fix directories but keepId and the one in use.
     */
    public static void tidy(Context context, String keepId) {
        File root = new File(context.getFilesDir(), "webfix");
        File[] old = root.listFiles();
        // Null when the root directory doesn't exist yet, so there is nothing to tidy.
        if (old == null) return;
        // Under the lock the directories are only renamed out of the way,
        // so the check against the set in use and the rename are atomic;
        // the deletion itself happens afterwards.
        ArrayList<File> dead = new ArrayList<>();
        synchronized (WebFix.class) {
            for (File dir : old) {
                String name = dir.getName();
                // keepId is null when no set is wanted. In that case every directory except the
                // one in use goes.
                if (name.equals(keepId) || name.equals(inUse)) continue;
                // Directories already renamed earlier are deleted where they are.
                File grave = name.startsWith("~")
                    ? dir : new File(root, "~" + name + "-" + System.nanoTime());
                // The nanoTime suffix keeps two renames of the same name from colliding. A
                // directory whose rename fails stays where it is and is tried again on the next
                // tidy.
                if (grave == dir || dir.renameTo(grave)) dead.add(grave);
            }
        }
        // Deletion runs outside the lock, so a slow recursive delete doesn't hold up code that
        // changes inUse.
        for (File dir : dead) delete(dir);
    }

    /**
     * Depth first, since a directory can only be deleted once it is empty. On a plain file
     * listFiles() is null. Failures are ignored.
     */
    public static void delete(File path) {
        File[] files = path.listFiles();
        if (files != null) for (File file : files) delete(file);
        //noinspection ResultOfMethodCallIgnored
        path.delete();
    }

    /**
     * Fetches the set the current document wants unless it is already
     * ready or marked bad, and tidies away the directories of other sets.
     * Without force, a set whose fetch failed recently is left alone.
     */
    public static void look(final Context context, boolean force) {
        try {
            try {
                // An interrupt ends the wait early. The flag is restored and the look goes on with
                // whatever document is there.
                App.up.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            TreeMap<String, String> files = files(Control.section("web"));
            String id = files == null ? null : id(files);
            SharedPreferences prefs = store(context);
            // A set marked bad is treated like no set at all.
            if (id != null && bad(prefs, id)) id = null;
            tidy(context, id);
            // A ready set whose directory has vanished is fetched again.
            if (id == null || (id.equals(prefs.getString("ready", ""))
                && new File(new File(context.getFilesDir(), "webfix"), id).isDirectory())) return;
            long now = SystemClock.elapsedRealtime();
            synchronized (WebFix.class) {
                // Only the one id that failed is held back. A newly published id is fetched at
                // once.
                if (!force && id.equals(failed) && now - failedAt < RETRY_MS) return;
            }
            // The fetch runs outside the lock and can take long. The document may change
            // meanwhile, hence the wanted() checks after it.
            if (fetch(context, id, files)) {
                prefs.edit().putString("ready", id).apply();
                Log.i(TAG, "set " + id + " ready (" + files.size() + " files)");
                Telemetry.count("webfix.ready");
                if (id.equals(wanted())) {
                    // A notice tells about the new set, unless the document
                    // turns it off or the set is already in use.
                    JSONObject live = Control.live;
                    // Only an explicit false turns the notice off. A missing or non-boolean value
                    // counts as agreed.
                    boolean agreed = !Boolean.FALSE.equals(live.opt("notice"));
                    if (agreed && !id.equals(inUse != null ? inUse : "")) {
                        Chip.record(context, "web:" + id, "ready", Chip.notes(live), id);
                    }
                }
            } else if (id.equals(wanted())) {
                // A publish during the fetch needs no failure record: it
                // changed the id.
                synchronized (WebFix.class) {
                    failed = id;
                    failedAt = now;
                }
                Telemetry.count("webfix.fetchFailed");
            }
        } catch (Throwable e) {
            Log.w(TAG, "look: " + e);
        }
    }

    public static boolean bad(SharedPreferences prefs, String id) {
        // The padding makes only whole ids match. For a stored "a b", the search is " b " within "
        // a b ".
        return (" " + prefs.getString("bad", "") + " ").contains(" " + id + " ");
    }

    /** The id of the set the current document wants, null if none. */
    public static String wanted() {
        // Read from the current document on every call, so a publish made during a fetch shows
        // here.
        TreeMap<String, String> files = files(Control.section("web"));
        return files == null ? null : id(files);
    }

    /**
     * The set the current document wants, with its directory and paths.
     * Null if it isn't ready, is marked bad or its directory is missing.
     */
    public static WebFix.Fixes whole(MainActivity activity) {
        TreeMap<String, String> files = files(Control.section("web"));
        if (files == null) return null;
        String id = id(files);
        SharedPreferences prefs = store(activity);
        File dir = new File(new File(activity.getFilesDir(), "webfix"), id);
        if (!id.equals(prefs.getString("ready", ""))
            || bad(prefs, id) || !dir.isDirectory()) return null;
        // The paths are copied, so later changes to files don't reach the returned set.
        return new WebFix.Fixes(
            id, id.equals(prefs.getString("proven", "")), dir,
            Collections.unmodifiableSet(new HashSet<>(files.keySet())));
    }

    /** Validates the fix part of the document and returns path to hash,
     *  null if it is absent or cannot be trusted. */
    public static TreeMap<String, String> files(JSONObject web) {
        // optLong yields -1 for a missing build. Any build other than BUILD rejects the whole
        // section.
        if (web == null || web.optLong("build", -1) != BUILD) return null;
        JSONObject files = web.optJSONObject("files");
        // Between 1 and 200 files, otherwise there is no set.
        if (files == null || files.length() == 0 || files.length() > 200) return null;
        // Sorted for a stable id and a stable download order.
        TreeMap<String, String> result = new TreeMap<>();
        Iterator<String> it = files.keys();
        while (it.hasNext()) {
            String path = it.next();
            Object value = files.opt(path);
            // A non-string value becomes "", which fails HASH and rejects the whole set.
            String hash = value instanceof String ? ((String) value).toLowerCase(Locale.US) : "";
            // PATH allows dots and slashes, so "..", a leading slash, a trailing slash and empty
            // elements need their own checks. One bad path refuses the whole set, not just that
            // file.
            if (path == null || !PATH.matcher(path).matches() || path.contains("..") || path.startsWith("/")
                    || path.endsWith("/") || path.contains("//")) return null;
            // Catches "." elements such as "a/./b" or "a/.".
            for (String element : path.split("/")) if (element.equals(".")) return null;
            if (!HASH.matcher(hash).matches()) return null;
            result.put(path, hash);
        }
        return result;
    }

    /**
     * One "path hash\n" line per file in sorted order. The same files give the same id whatever
     * the key order in the document. Changing this format changes every id, which orphans the
     * stored ready and bad records.
     */
    public static String id(TreeMap<String, String> files) {
        StringBuilder sane = new StringBuilder();
        for (Map.Entry<String, String> entry : files.entrySet()) {
            sane.append(entry.getKey()).append(' ').append(entry.getValue()).append('\n');
        }
        try {
            return Text.hex(MessageDigest.getInstance("SHA-256").digest(
                sane.toString().getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm on every Java platform.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Downloads all files of the set into its directory. False if a file
     * can't be fetched, the files exceed 8 MiB together or the document
     * stops wanting the set meanwhile.
     */
    public static boolean fetch(
        Context context, String id, TreeMap<String, String> files
    ) {
        File dir = new File(new File(context.getFilesDir(), "webfix"), id);
        JSONObject now = Control.now;
        long total = 0;
        int hosts = 0;
        // With no addresses, only files already on disk with the right hash can succeed.
        ArrayList<String> bases = Updater.addresses(context);
        for (Map.Entry<String, String> entry : files.entrySet()) {
            // Checked before each file. Files already written stay for a later look to reuse.
            if (!id.equals(wanted())) return false;
            String path = entry.getKey();
            String sha = entry.getValue();
            File target = new File(dir, path);
            String root;
            try {
                // Canonical, redundant with the path check done on the document.
                root = dir.getCanonicalPath() + File.separator;
            } catch (IOException e) {
                return false;
            }
            boolean inside = false;
            try {
                // The canonical path resolves symlinks. The trailing separator stops a sibling
                // directory whose name starts with the id from passing.
                inside = target.getCanonicalPath().startsWith(root);
            } catch (IOException ignored) {} // inside stays false
            if (!inside) return false;
            long got = -1;
            if (target.isFile()) {
                // A file from an earlier run is reused if it has the right
                // hash; a partial or changed one is downloaded again like a
                // missing one.
                try (FileInputStream old = new FileInputStream(target)) {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    byte[] buffer = new byte[16384];
                    long size = 0;
                    for (int n; (n = old.read(buffer)) > 0; ) {
                        size += n;
                        // Anything over 8 MiB can't be part of a valid set, so reading stops and
                        // the file is fetched again.
                        if (size > 8 * 1024 * 1024) {
                            size = -1;
                            break;
                        }
                        digest.update(buffer, 0, n);
                    }
                    if (size >= 0 && sha.equals(Text.hex(digest.digest()))) got = size;
                } catch (IOException | NoSuchAlgorithmException ignored) {} // downloaded below
            }
            // Each host is tried in turn, starting with the last one that
            // served a file.
            for (int tries = 0; got < 0 && tries < bases.size(); tries++) {
                // With three hosts and hosts = 1, the order is 1, 2, 0.
                String base = bases.get((hosts + tries) % bases.size());
                // The "?v=" part changes with the content, so a cached older copy at the same path
                // isn't served.
                String name = base + "web/38/" + path + "?v=" + sha.substring(0, 12);
                // What remains of the 8 MiB allowed for the whole set.
                long budget = 8L * 1024 * 1024 - total;
                File partial = new File(target.getPath() + "~");
                got = -1;
                HttpURLConnection connection = null;
                try {
                    File parent = target.getParentFile();
                    if (parent != null) //noinspection ResultOfMethodCallIgnored
                        parent.mkdirs();
                    connection = (HttpURLConnection) new URL(name).openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("User-Agent", "DalneviaSports/1.7.2");
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK
                            && connection.getContentLength() <= budget) {
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        try (InputStream in = connection.getInputStream();
                             OutputStream out = new FileOutputStream(partial)) {
                            byte[] buffer = new byte[16384];
                            got = 0;
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                got += n;
                                if (got > budget) {
                                    got = -1;
                                    break;
                                }
                                digest.update(buffer, 0, n);
                                out.write(buffer, 0, n);
                            }
                        }
                        // The partial file only takes the target's place
                        // once its hash is right.
                        if (got >= 0) {
                            // A failed rename counts like a wrong hash, and the next host is
                            // tried.
                            if (!sha.equals(Text.hex(digest.digest()))
                                || !partial.renameTo(target)) got = -1;
                        }
                    }
                } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
                    got = -1;
                } finally {
                    if (connection != null) connection.disconnect();
                    // Whatever is left of the partial file goes.
                    partial.delete();
                }
                // Moves the start to the host that served, e.g. hosts 1 with success at tries 2
                // gives 3, which is index 0 again with three hosts. Only the modulo keeps the
                // index in range.
                if (got >= 0) hosts += tries;
            }
            if (got < 0) {
                Log.w(TAG, "set " + id + ": " + path + " couldn't be fetched");
                return false;
            }
            total += got;
            // Reused files were not checked against the budget, so the set total is checked here.
            if (total > 8 * 1024 * 1024) return false;
        }
        return true;
    }

    /**
     * Marks a fix set as bad: it is added to the stored bad list, which
     * keeps the latest ones, and is not handed out anymore.
     */
    public static void bad(Context context, WebFix.Fixes fixes, String cause) {
        if (fixes == null) return;
        try {
            // A failure while recording is only logged. The log and telemetry below still run.
            String id = (String) fixes.id;
            SharedPreferences prefs = store(context);
            if (!bad(prefs, id)) {
                ArrayList<String> list = new ArrayList<>();
                // An empty list splits into [""], which HASH drops, as it does any malformed
                // entry.
                for (String element : prefs.getString("bad", "").split(" ")) {
                    if (HASH.matcher(element).matches()) list.add(element);
                }
                list.add(id);
                while (list.size() > KEEP_BAD) list.remove(0);
                // commit: the mark is written at once, not deferred.
                prefs.edit().putString("bad", TextUtils.join(" ", list)).commit();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "bad: " + e);
        }
        Log.w(TAG, "set " + fixes.id + " bad (" + cause + "): the built-in files from now");
        Telemetry.count("webfix.bad");
        Telemetry.count("webfix.bad.".concat(cause));
        Telemetry.web((String) fixes.id, "bad");
    }

    /**
     * A ready fix set: its id, whether it is proven, its directory and its
     * file paths. The same class also serves as an extractor output that
     * transcodes subtitle tracks, and as the holder of a noisy-audio
     * receiver with its handler.
     */
    public static final class Fixes implements ExtractorOutput {

        /**
         * The fields are typed Object because each constructor stores something different. Which cast
         * is valid depends on which constructor built the instance.
         */
        public final Object id;
        public boolean proven;

        public final Object dir;
        public final Object paths;

        public Fixes() {
            id = new float[16];
            dir = new float[16];
            paths = new TimedValueQueue();
        }

        /**
         * Posts only while proven is set and then clears it, so repeated calls post once. paths is a
         * handler only for instances built from loopers.
         */
        public void setEnabled() {
            if (!proven) return;
            ((SystemHandlerWrapper) paths).post(new ChecksRunnable(1, this));
            proven = false;
        }

        @Override
        public void endTracks() {
            ((ExtractorOutput) id).endTracks();
            // Only once a track outside types 3 and 5 has been seen does every cached subtitle output
            // suppress parsing errors.
            if (!proven) return;
            for (var index = 0; index < ((SparseArray) paths).size(); index++) {
                ((SubtitleTranscodingTrackOutput) ((SparseArray) paths).valueAt(index))
                    .shouldSuppressParsingErrors = true;
            }
        }

        public Fixes(String id, boolean proven, File dir, Set paths) {
            this.id = id;
            this.proven = proven;
            this.dir = dir;
            this.paths = paths;
        }

        public Fixes(ExtractorOutput id, SubtitleParser$Factory dir) {
            this.id = id;
            this.dir = dir;
            paths = new SparseArray<>();
        }

        public Fixes(Context context, Looper main, Looper web, ExoPlayerImpl$ComponentListener listener, androidx.media3.common.util.SystemClock clock) {
            id = context.getApplicationContext();
            paths = clock.createHandler(main, null);
            dir = new AudioBecomingNoisyManager$AudioBecomingNoisyReceiver(this, clock.createHandler(web, null), listener);
        }

        @Override
        public void seekMap(SeekMap map) {
            ((ExtractorOutput) id).seekMap(map);
        }

        @Override
        public TrackOutput track(int index, int output) {
            // Track types 3 and 5 don't count as a non-text track.
            if (output != 3 && output != 5) proven = true;
            ExtractorOutput container = (ExtractorOutput) id;
            // Only type 3 is wrapped for subtitle transcoding. The wrapper is cached per index, so
            // repeated calls for one index return the same output.
            if (output != 3) return container.track(index, output);
            TrackOutput text = (SubtitleTranscodingTrackOutput) ((SparseArray) paths).get(index);
            if (text != null) return text;
            text = new SubtitleTranscodingTrackOutput(container.track(index, output), (SubtitleParser$Factory) dir);
            ((SparseArray) paths).put(index, text);
            return text;
        }

        /**
         * Rotates within the 0/2/8/10 block from components 8 and 10 of frontAxis, normalized. With
         * [8]=0 and [10]=1 the result is the identity. With [8]=1 and [10]=0 it gives m0=0, m2=1,
         * m8=-1, m10=0.
         */
        public static void computeRecenterMatrix(float[] recenterMatrix, float[] frontAxis) {
            Matrix.setIdentityM(recenterMatrix, 0);
            // Zero when both components are 0, and the divisions below then yield NaN.
            float magnitude = (float) Math.sqrt(frontAxis[8] * frontAxis[8] + frontAxis[10] * frontAxis[10]);
            recenterMatrix[0] = frontAxis[10] / magnitude;
            recenterMatrix[2] = frontAxis[8] / magnitude;
            recenterMatrix[8] = -frontAxis[8] / magnitude;
            recenterMatrix[10] = frontAxis[10] / magnitude;
        }
    }
}
