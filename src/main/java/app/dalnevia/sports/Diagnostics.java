/*
 * Builds a diagnostics report on the device and delivers it. A quick check runs on a background
 * thread: checkStart, checkStop and cancel start and stop it, checkAnswer passes the page's
 * replies to it, and the current one is kept in the shared check field. make copies the check's
 * results, telemetry, the recent-activity rings and Android's exit reasons, filters the page's
 * arguments, and has text() render the readable report. It then parks the JSON body and a
 * six-character code in made. send writes that body to a held file, and sendHeld posts it, waiting
 * longer between tries, then passes the code to delivered.
 */
package app.dalnevia.sports;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Diagnostics {

	// told the code of a held report once it has been sent
	public static volatile Consumer<String> delivered;
	/**
	 * Lock for the held file and for nextTry, misses and noneHeld, so that send's write and
	 * sendHeld's read and post don't overlap.
	 */
	public static final Object HELD = new Object();
	// waits before the next try when a send got no answer at all
	public static final long[] NEXT_TRY_MS = {
			60_000L, 300_000L, 900_000L, 3_600_000L
	};
	/**
	 * Uptime in ms before which sendHeld won't post. A value of 0 lets it try at once. It is
	 * compared with SystemClock.uptimeMillis, which restarts from zero at boot.
	 */
	public static long nextTry;
	/**
	 * Count of sends that got no answer at all. It indexes NEXT_TRY_MS and send puts it back to 0.
	 */
	public static int misses;
	// set once there is no held file, so the folder is not looked at again
	public static volatile boolean noneHeld;

	/**
	 * Source of the number given to each check started by checkStart. checkStop and checkAnswer
	 * compare it so that calls meant for an older check leave the current one alone.
	 */
	public static int runs;
	/**
	 * The current check, or null. It is read without the class lock by checkStop, checkAnswer and
	 * make, so each of them works on a local copy.
	 */
	public static volatile Checks check;
	/**
	 * When true, a check that checkStart creates is marked stopped straight away.
	 */
	public static volatile boolean away;
	// the finished body and its code, kept only from the newest make()
	public static int makes;
	/**
	 * Index 0 holds the body as it is sent and index 1 holds its code. The whole array is replaced
	 * at once, so a reader never pairs one make's body with another make's code.
	 */
	public static volatile String[] made;

	/**
	 * Appends s while holding lock. Every writer to the same array must pass the same lock object.
	 */
	public static void add(String s, JSONArray array, JSONObject lock) {
		synchronized (lock) {
			array.put(s);
		}
	}

	/**
	 * Besides stopping any check and dropping made, it bumps makes. A make() still in progress
	 * then finds mine != makes and does not park its body.
	 */
	public static synchronized void cancel() {
		checkStop(0);
		check = null; made = null;
		makes++;
	}

	/**
	 * Stops any running check first, then gives the new one the next run number. Its run_ runs on
	 * a daemon thread so it doesn't keep the process alive. The run number and step list returned
	 * let the page address later checkStop and checkAnswer calls to this run.
	 */
	public static synchronized JSONObject checkStart(
			MainActivity a, Bridge b, JSONArray apis) {
		checkStop(0);
		Checks c = new Checks(a.getApplicationContext(),
				new MainActivity.ClipBoard(a, b),
				++runs, apis);
		Thread t = new Thread(c::run_, "dalnevia-check");
		t.setDaemon(true);
		t.start();
		check = c;
		// started while the app is away: stopped at once
		if (away) {
			// Same steps as checkStop. running may still be null if no step has begun, and then
			// only the stopped flag is set.
			c.stopped = true;
			FutureTask<?> running = c.running;
			if (running != null) running.cancel(true);
		}
		return Checks.of("run", c.run,
				"steps", new JSONArray(c.steps));
	}

	// stops the running check, or only the one numbered run when run isn't 0
	public static void checkStop(int run) {
		Checks c = check;
		// With run 0 any current check is stopped. Otherwise checkStop(3) leaves run 4 untouched.
		// cancel(true) interrupts the task's thread if the task is running.
		if (c != null && (run == 0 || c.run == run)) {
			c.stopped = true;
			FutureTask<?> running = c.running;
			if (running != null) running.cancel(true);
		}
	}

	// the page's answer to the question the running check put to it (run 0: whichever check runs)
	public static void checkAnswer(int run, String step, JSONObject answer) {
		Checks c = check;
		// The answer is dropped unless its step is the one the check is asking about now. For
		// example, a late answer for step "net" is ignored while the check asks "page".
		if (c == null || (run != 0 && c.run != run) || step == null || !step.equals(c.asking)) return;
		CountDownLatch latch = c.answered;
		// answer is stored before countDown. The latch gives a happens-before edge, so the waiting
		// thread sees it once released. With no latch the answer is stored but nobody is woken.
		c.answer = answer;
		if (latch != null) latch.countDown();
	}

	// the last 200 lines this process wrote to logcat
	public static String log() {
		ArrayList<String> out = new ArrayList<>();
		try {
			// -d dumps the buffer and exits, -v time prefixes timestamps, -t 200 limits the dump
			// to the last 200 lines, and --pid keeps only this process's lines.
			Process p = Runtime.getRuntime().exec(new String[] {
					"logcat", "-d", "-v", "time", "-t", "200",
					"--pid=" + android.os.Process.myPid() });
			// stderr is drained on its own thread, so a full error pipe cannot stall logcat while
			// stdout is being read.
			Thread drain = new Thread(() -> {
				try { p.getErrorStream().transferTo(OutputStream.nullOutputStream()); }
				catch (IOException ignored) { }
			}, "dalnevia-check-log");
			drain.setDaemon(true);
			drain.start();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(
					p.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = r.readLine()) != null) {
					// lines naming Wi-Fi networks are left out
					if (line.toUpperCase(Locale.US).contains("SSID")) continue;
					// Each kept line is masked with PRIVATE and cut to 240 characters by shortly.
					out.add(shortly(240, line));
				}
			} finally {
				// Runs however the read ends, exceptions included, so the drain thread and the
				// logcat process don't linger.
				drain.interrupt();
				p.destroy();
			}
		} catch (Exception e) {
			// Any failure, such as logcat not running, gives one indented note instead of an
			// exception reaching text().
			return "  couldn't be read\n";
		}
		StringBuilder s = new StringBuilder();
		// Keeps at most the last 200 collected lines, oldest first.
		for (String line : out.subList(Math.max(0, out.size() - 200), out.size()))
			s.append(line).append("\n");
		return s.toString();
	}

	// what is replaced by <hidden> in the report
	public static final Pattern PRIVATE =
		Pattern.compile(
			// addresses with a scheme
			"(?i)\\b[a-z][a-z0-9+.-]*://\\S+|" +
			// IPv4
			"\\b\\d{1,3}(\\.\\d{1,3}){3}\\b|" +
			// IPv6, written out
			"\\b[0-9a-f]{1,4}(:[0-9a-f]{0,4}){4,7}\\b|" +
			// IPv6 with "::"
			"(?<![\\w:.])(?:[0-9a-f]{1,4}(?::[0-9a-f]{1,4})*)?::" +
			"(?:[0-9a-f]{1,4}(?::[0-9a-f]{1,4})*)?(?![\\w:]|\\.\\d)|" +
			// hardware addresses
			"\\b[0-9a-f]{2}([:-][0-9a-f]{2}){5}\\b|" +
			// e-mail addresses
			"\\S+@\\S+\\.\\S+");

	// taken out of the finished text
	public static final Pattern BARRED =
		Pattern.compile(
			"(?i)(?<=tel)emetry|(?<=stat)istics?");

	/**
	 * Used with matches(), so the whole string must fit. That means lowercase letters, digits,
	 * dot, underscore or hyphen, 1 to 40 of them. An empty or missing value fails.
	 */
	public static final Pattern ID =
		Pattern.compile("[a-z0-9._-]{1,40}");
	/**
	 * Game ids may also hold colons and underscores (\w), up to 60 characters.
	 */
	public static final Pattern GAME_ID =
		Pattern.compile("[\\w:.-]{1,60}");
	/**
	 * Rule for the "asked" argument. Any value that doesn't fit turns into null in make.
	 */
	public static final Pattern REQUEST =
		Pattern.compile("[\\w-]{1,40}");
	/**
	 * Only these three exact words pass. Anything else makes make() fall back to "TV".
	 */
	public static final Pattern DEVICE =
		Pattern.compile("TV|phone|tablet");

	public static String shortly(int n, String s) {
		// Masks addresses before cutting. If the cut came first, an address split at the end might
		// no longer match and would be left half shown.
		String t = Telemetry.scrub(300, PRIVATE.matcher(s).replaceAll("<hidden>"));
		return t.length() > n ? t.substring(0, n) : t;
	}

	// builds the report, parks its body and code in made, and returns its text
	public static String make(JSONObject arg) {
		// mine is this call's number. If cancel or a newer make bumps makes before the end, the
		// text is still returned but the body is not parked.
		int mine;
		synchronized (Diagnostics.class) {
			mine = ++makes;
		}
		Context ctx = App.context;
		Checks live = check;
		// the check keeps writing its results, so they are copied under its lock
		JSONObject results;
		// With no check, results stays null and text() prints "Not run". The copy is made by a
		// toString round trip, and if parsing fails the report uses an empty object instead.
		if (live == null) {
			results = null;
		} else {
			synchronized (live.results) {
				try { results = new JSONObject(live.results.toString()); }
				catch (Exception e) { results = new JSONObject(); }
			}
		}
		JSONObject tele;
		// A telemetry failure leaves an empty object, so the rest of the report is still built.
		try { tele = Telemetry.report(); }
		catch (RuntimeException e) { tele = new JSONObject(); }
		JSONArray reasons = new JSONArray();
		JSONArray labels = new JSONArray();
		JSONArray in = arg.optJSONArray("reasons");
		JSONArray lab = arg.optJSONArray("labels");
		// Reasons are kept only when they fit ID. Labels are kept as free text, masked and cut to
		// 120 characters. Each list stops at 60 entries.
		for (int i = 0; in != null && i < in.length() && reasons.length() < 60; i++)
			if (ID.matcher(in.optString(i)).matches())
				reasons.put(in.optString(i));
		for (int i = 0; lab != null && i < lab.length() && labels.length() < 60; i++)
			labels.put(shortly(120, lab.optString(i)));
		JSONObject how = arg.optJSONObject("how");
		JSONObject game = arg.optJSONObject("game");
		JSONObject howto = new JSONObject();
		// Only non-empty answers are copied. Each is masked and cut to 120 characters, and "note"
		// is allowed 300.
		if (how != null)
			for (String k : new String[] { "often", "since", "item" })
				if (!how.optString(k).isEmpty())
					Checks.put(howto, k, shortly(120, how.optString(k)));
		if (how != null && !how.optString("note").isEmpty())
			Checks.put(howto, "note", shortly(300, how.optString("note")));
		if (game != null) {
			// The id comes from "game", falling back to "id". The title fills "item" only when the
			// user didn't give one in how.
			String id = game.optString("game", game.optString("id"));
			if (GAME_ID.matcher(id).matches()) Checks.put(howto, "game", id);
			if (!game.optString("title").isEmpty() && !howto.has("item"))
				Checks.put(howto, "item", shortly(120, game.optString("title")));
			if (!game.optString("stream").isEmpty())
				Checks.put(howto, "stream", shortly(120, game.optString("stream")));
			if (ID.matcher(game.optString("source")).matches())
				Checks.put(howto, "source", game.optString("source"));
		}
		// The frame counters are read into a plain array first. There are 16 groups of WIDTH
		// slots, and group g starts at slot g * WIDTH. A group is reported only if it has a screen
		// name and its first slot is above 0.
		int n = Recent.WIDTH * 16;
		int[] lives = new int[n];
		for (int i = 0; i < n; i++) lives[i] = Recent.frames.get(i);
		JSONObject frames = new JSONObject();
		synchronized (Recent.class) {
		for (int g = 0; g < 16; g++) {
			String k = Recent.screens[g];
			if (k != null && lives[g * Recent.WIDTH] > 0)
				Recent.put(frames, k, Recent.row(g * Recent.WIDTH, lives));
		}
		}
		// why Android ended earlier runs, oldest first
		JSONArray exits = null;
		// Exit reasons need Android 11. The pid and count of 0 ask for every recorded exit of this
		// package, and only the main process's exits are counted, up to 10.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) try {
			JSONArray all = new JSONArray();
			ActivityManager am = (ActivityManager) ctx.getSystemService(
					Context.ACTIVITY_SERVICE);
			List<ApplicationExitInfo> gone =
					am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 0);
			for (ApplicationExitInfo x : gone) {
				if (!ctx.getPackageName().equals(x.getProcessName())) continue;
				if (all.length() >= 10) break;
				String note = x.getDescription() == null ? "" : x.getDescription();
				String why;
				switch (x.getReason()) {
				case ApplicationExitInfo.REASON_LOW_MEMORY:
					why = "out of memory"; break;
				case ApplicationExitInfo.REASON_CRASH:
					why = "crash"; break;
				case ApplicationExitInfo.REASON_CRASH_NATIVE:
					why = "native crash"; break;
				case ApplicationExitInfo.REASON_ANR:
					why = "froze"; break;
				case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
					why = "too busy"; break;
				case ApplicationExitInfo.REASON_USER_REQUESTED:
					// A continue inside this switch moves on to the next exit. Exits during a
					// package install and after an update are left out entirely.
					if (note.contains("installPackage")) continue;
					why = note.contains("remove task") ? "closed from recent apps"
							: "stopped from settings";
					break;
				case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
					continue;
				default: why = "closed by Android";
				}
				// inUse is true for importance values up to VISIBLE, since lower numbers mean more
				// in view. getRss is in KB and >> 10 gives MB, so 204800 becomes 200.
				all.put(Recent.of(
						"at", x.getTimestamp(),
						"why", why,
						"inUse", x.getImportance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE,
						"mb", x.getRss() >> 10));
			}
			exits = new JSONArray();
			// The list is copied backwards so the report reads oldest first, as the comment above
			// says.
			for (int i = all.length() - 1; i >= 0; i--) exits.put(all.opt(i));
		} catch (RuntimeException e) { exits = null; }
		JSONObject rings;
		synchronized (Recent.class) {
			JSONArray starts;
			// launches is copied by a string round trip while Recent's lock is held, so later
			// writes to the ring don't show up in this report.
			try { starts = new JSONArray(Recent.list(Recent.launches).toString()); }
			catch (JSONException e) { starts = new JSONArray(); }
			JSONArray time = Recent.timeline();
			JSONArray mem = Recent.readings();
			JSONArray stops = exits != null ? exits : Recent.list(Recent.stops);
			JSONObject crash = Recent.crash;
			rings = Recent.of(
					"frames", frames, "timeline", time, "memory", mem,
					"launches", starts, "stops", stops, "crash", crash);
		}
		JSONObject keys = Checks.numbers(arg.optJSONObject("keys"));
		// Key readings are attached to rings only when Checks.numbers kept at least one.
		if (keys.length() > 0) Checks.put(rings, "keys", keys);
		// A JSON null, a missing value or a value that doesn't fit REQUEST all give null. With
		// null, the body gets no "asked" field and the text gets no "Asked for" line.
		String asked = arg.isNull("asked") ? null
				: REQUEST.matcher(arg.optString("asked")).matches()
						? arg.optString("asked") : null;
		String device = DEVICE.matcher(arg.optString("device")).matches()
				? arg.optString("device") : "TV";
		boolean test = Chip.testMachine(ctx);
		String txt = text(tele, labels, howto, asked, results, rings, device, test);
		// six characters, leaving out the ones easily misread
		SecureRandom rng = new SecureRandom();
		StringBuilder cb = new StringBuilder();
		// Each character is drawn uniformly from the 31 listed, so there are 31^6, about 887
		// million, possible codes.
		for (int i = 0; i < 6; i++) cb.append(
				"ABCDEFGHJKMNPQRSTUVWXYZ23456789".charAt(rng.nextInt(31)));
		JSONObject body = Checks.of(
				"code", cb.toString(),
				"app", "1.7.2",
				"build", 38,
				"tv", Telemetry.appContext == null ? "" : Telemetry.id(),
				"reasons", reasons,
				"labels", labels,
				"how", howto,
				"checks", results != null ? results : new JSONObject(),
				"rings", rings,
				"text", txt);
		if (asked != null) Checks.put(body, "asked", asked);
		if (test) Checks.put(body, "test", true);
		// over 1 MB the longest ring loses its oldest quarter, and with no
		// ring left to cut the text is shortened
		String wire;
		// Each pass measures the UTF-8 size. The largest ring in Recent.RINGS loses a quarter of
		// its entries, at least one, so 100 entries drop to 75 and then to 57. Ties go to the ring
		// listed first. Once every ring is empty, the text loses over + 32 characters plus the
		// marker. If the text is 32 characters or fewer, the loop stops at whatever size it has.
		while (true) {
			wire = body.toString();
			int over = wire.getBytes(StandardCharsets.UTF_8).length
					- 1_000_000;
			if (over <= 0) break;
			JSONObject r = body.optJSONObject("rings");
			JSONArray hit = null;
			for (String k : Recent.RINGS) {
				JSONArray a = r == null ? null : r.optJSONArray(k);
				if (a != null && a.length() > 0 && (hit == null
						|| a.length() > hit.length())) hit = a;
			}
			// hit belongs to the rings object inside body, so removing from it shrinks the next
			// toString().
			if (hit != null) {
				int cut = Math.max(1, hit.length() / 4);
				for (; cut > 0; cut--) hit.remove(0);
				continue;
			}
			String t = body.optString("text");
			if (t.length() <= 32) break;
			Recent.put(body, "text",
					t.substring(0, Math.max(0, t.length() - over - 32)) + "\n(cut short)");
		}
		// The pair is built outside the lock. Only the assignment is guarded, so it can be
		// compared with the newest makes.
		String[] parked = { wire, body.optString("code") };
		synchronized (Diagnostics.class) {
			if (mine == makes) made = parked;
		}
		// Returns the text as sent, which may have been shortened by the loop above.
		return body.optString("text");
	}

	public static String text(JSONObject tele, JSONArray labels,
			JSONObject howto, String asked, JSONObject r, JSONObject rings,
			String where, boolean test) {
		// Sections follow in a fixed order, and the header time uses the device's default time
		// zone.
		StringBuilder sb = new StringBuilder("DalneviaSports diagnostics ")
				.append(new SimpleDateFormat("yyyy-MM-dd HH:mm",
						Locale.US).format(new Date())).append("\n");
		StringBuilder why = new StringBuilder();
		for (int i = 0; i < labels.length(); i++)
			why.append(i > 0 ? ", " : "").append(labels.optString(i));
		// The Why line lists the labels. With none it says "Asked for" when a request came in, and
		// "(not said)" otherwise.
		sb.append("Why ").append(why.length() > 0 ? why
				: asked != null ? "Asked for" : "(not said)").append("\n");
		if (asked != null) sb.append("Asked for (").append(asked).append(")\n");
		for (Iterator<String> i = howto.keys(); i.hasNext();) {
			String k = i.next();
			sb.append("  ").append(k).append(": ")
					.append(howto.optString(k)).append("\n");
		}
		// The device word chosen by make picks the wording here and in the "This" and "Sources on
		// this" headings.
		sb.append(where.equals("TV") ? "TV number " : "Device number ")
				.append(Telemetry.appContext == null ? "" : Telemetry.id())
				.append(test ? " (a test machine)" : "").append("\n\nThis ").append(where).append("\n  ")
				.append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
				.append(" \u00b7 Android ").append(Build.VERSION.RELEASE)
				.append(" \u00b7 DalneviaSports 1.7.2 (38)\n");
		JSONObject tv = tele.optJSONObject("tv");
		if (tv != null) {
			sb.append("  web engine ").append(tv.optInt("webEngine")).append(" \u00b7 ");
			sb.append(tv.optLong("memoryMb")).append(" MB \u00b7 ")
					.append(tv.optString("screen")).append(" \u00b7 ")
					.append(tv.optString("network")).append("\n");
		}
		String[] order = Checks.ORDER;
		sb.append("\nA quick check\n");
		// An empty results object counts as not run, just like a missing one.
		if (r == null || r.length() == 0) {
			sb.append("  Not run\n");
		} else {
			// steps that didn't finish
			for (Iterator<String> i = r.keys(); i.hasNext();) {
				String k = i.next();
				JSONObject j = r.optJSONObject(k);
				// Entries that aren't objects, and finished steps, are skipped. "ran out of time"
				// is shown instead of the state when ranOut is set.
				if (j == null || "done".equals(j.optString("state"))) continue;
				sb.append("  ").append(k).append(": ")
						.append(j.optBoolean("ranOut") ? "ran out of time"
								: j.optString("state"))
						.append(j.has("error") ? " ("
								+ j.optString("error") + ")" : "") .append("\n");
			}
			JSONObject base = r.optJSONObject("base");
			if (base != null) {
				// Chip, CPU and graphics show "?" when the check didn't find them.
				sb.append("  ").append(base.optString("device"))
						.append(" \u00b7 Android ").append(base.optString("android"))
						.append(" (").append(base.optInt("sdk")).append(")")
						.append("\n  Chip ").append(base.optString("chip", "?"))
						.append(" \u00b7 ").append(base.optString("cpu", "?"))
						.append(" \u00b7 graphics ").append(base.optString("gpu", "?"))
						.append(" ").append(base.optString("gl"))
						.append("\n");
				JSONObject mem = base.optJSONObject("memory");
				JSONObject disk = base.optJSONObject("storage");
				if (mem != null) sb.append("  Memory ").append(mem.optLong("totalMb"))
						.append(" MB, ").append(mem.optLong("freeMb"))
						.append(" free, short below ").append(mem.optLong("thresholdMb"))
						.append(mem.optBoolean("low") ? " \u00b7 short now" : "")
						.append(mem.optBoolean("lowRam") ? " \u00b7 a low-memory device" : "")
						.append("\n");
				sb.append("  ");
				if (disk != null) sb.append("Storage ").append(disk.optLong("freeMb"))
						.append(" MB free of ").append(disk.optLong("totalMb"))
						.append(" \u00b7 ");
				sb.append("on for ").append(base.optLong("uptimeMin")).append(" min");
				if (base.has("thermal")) {
					// Android's thermal status runs from 0, none, to 6, shutdown.
					sb.append(" \u00b7 temperature ").append(base.optInt("thermal")).append(" of 6");
				}
				sb.append("\n");
				JSONObject net = base.optJSONObject("network");
				if (net != null) {
					sb.append("  Connection ").append(net.optString("type"));
					if (net.has("wifiBand")) sb.append(" \u00b7 ")
							.append(net.optString("wifiBand")).append(" GHz (")
							.append(net.optInt("wifiMhz")).append(" MHz)");
					if (net.has("wifiStandard")) {
						sb.append(" \u00b7 ");
						String standard;
						// These numbers are Android's ScanResult Wi-Fi standard constants. Any
						// other value is shown as plain "Wi-Fi".
						switch (net.optInt("wifiStandard")) {
						case 1: standard = "older Wi-Fi (a/b/g)"; break;
						case 4: standard = "Wi-Fi 4 (n)"; break;
						case 5: standard = "Wi-Fi 5 (ac)"; break;
						case 6: standard = "Wi-Fi 6 (ax)"; break;
						case 7: standard = "WiGig (ad)"; break;
						case 8: standard = "Wi-Fi 7 (be)"; break;
						default: standard = "Wi-Fi";
						}
						sb.append(standard);
					}
					// Separate download and upload link speeds are preferred over a single link
					// speed.
					if (net.has("wifiRxMbps") || net.has("wifiTxMbps")) {
						sb.append(" \u00b7 Wi-Fi link ").append(net.optInt("wifiRxMbps")).append(" Mbps down, ");
						sb.append(net.optInt("wifiTxMbps")).append(" up");
					} else if (net.has("wifiLinkMbps")) {
						sb.append(" \u00b7 Wi-Fi link ").append(net.optInt("wifiLinkMbps")).append(" Mbps");
					}
					if (net.has("signal"))
						sb.append(" \u00b7 signal ").append(net.optInt("signal")).append(" dBm");
					// Integer division to Mbps, so 12500 kbps shows as 12. An estimate under 1000
					// kbps shows as 0.
					if (net.optInt("downKbps") > 0) sb.append(" \u00b7 Android's estimate ")
						.append(net.optInt("downKbps") / 1000).append(" Mbps down, ")
						.append(net.optInt("upKbps") / 1000).append(" up");
					if (net.optBoolean("metered")) sb.append(" \u00b7 on a data plan");
					if (net.optBoolean("vpn")) sb.append(" \u00b7 through a VPN");
					// The warning appears only when validated is present and false. A missing
					// field says nothing.
					if (net.has("validated") && !net.optBoolean("validated"))
						sb.append(" \u00b7 no internet seen by Android");
					sb.append("\n");
				}
				JSONObject about = base.optJSONObject("about");
				if (about != null) {
					sb.append(" ");
					for (Iterator<String> i = about.keys(); i.hasNext();) {
						String k = i.next();
						sb.append(" ").append(k).append(" ").append(about.opt(k));
					}
					sb.append("\n");
				}
				JSONObject family = base.optJSONObject("family");
				if (family != null) {
					sb.append("  Sister apps:");
					for (Iterator<String> i = family.keys(); i.hasNext();) {
						String k = i.next();
						sb.append(" ").append(k).append(" ")
								.append(family.optString(k));
					}
					sb.append("\n");
				}
			}
			JSONObject speed = r.optJSONObject("speed");
			if (speed != null) {
				JSONObject page = speed.optJSONObject("page");
				if (page != null) {
					JSONObject pr = page.optJSONObject("paint");
					JSONObject hr = page.optJSONObject("held");
					JSONObject fr = page.optJSONObject("gaps");
					JSONObject lr = page.optJSONObject("long");
					sb.append("  Speed check: ").append(page.optInt("moves")).append(" moves");
					// The first reason that is set wins, in the order pressed, covered, away,
					// empty, fault. If none is set, only "(cut short)" is shown.
					sb.append(page.optBoolean("cut") ? " (cut short"
							+ (page.optBoolean("pressed") ? ": a press stopped it"
							: page.optBoolean("covered") ? ": a message came up"
							: page.optBoolean("away") ? ": the app left the screen"
							: page.optBoolean("empty") ? ": Home had no games to show in time"
							: page.optBoolean("fault") ? ": it hit a fault" : "") + ")" : "");
					// The timing figures are shown only when at least one move was measured.
					if (pr != null && page.optInt("moves") > 0)
						sb.append(", the page's side usually ").append(pr.optInt("median"))
								.append(" ms, 95 of 100 under ")
								.append(pr.optInt("p95")).append(" ms, worst ")
								.append(pr.optInt("worst"))
								.append(" ms (a move until its frame has left the page: heavy drawing shows later)");
					sb.append("\n");
					if (page.optBoolean("madeHome"))
						sb.append("    Home was made for it: its first games showed after ")
								.append(page.optInt("waitMs")).append(" ms\n");
					if (hr != null && hr.optInt("worst") > 0)
						sb.append("    A key held down: usually ").append(hr.optInt("median"))
								.append(" ms, worst ").append(hr.optInt("worst"))
								.append(" ms\n");
					JSONObject side = page.optJSONObject("rail");
					JSONObject sp = side == null ? null : side.optJSONObject("paint");
					if (side != null) {
						sb.append("    The sidebar: ");
						if (side.optBoolean("empty")) sb.append("didn't open");
						else {
							sb.append("opened in ").append(side.optInt("open")).append(" ms, ")
									.append(side.optInt("moves")).append(" moves");
							if (sp != null && side.optInt("moves") > 0)
								sb.append(", usually ").append(sp.optInt("median"))
										.append(" ms, worst ").append(sp.optInt("worst")).append(" ms");
							sb.append(", closed in ").append(side.optInt("close")).append(" ms");
						}
						sb.append("\n");
					}
					if (fr != null) sb.append("    Frame gaps, of ").append(fr.optInt("n")).append(": ")
							.append(fr.optInt("over50")).append(" over 50 ms, ")
							.append(fr.optInt("over100")).append(" over 100 ms, worst ")
							.append(fr.optInt("worst")).append(" ms\n");
					if (lr != null) sb.append("    Long tasks: ").append(lr.optInt("n")).append(", ")
							.append(lr.optInt("total")).append(" ms in all, worst ")
							.append(lr.optInt("worst")).append(" ms\n");
				}
				JSONObject drawn = speed.optJSONObject("frames");
				if (drawn != null) sb.append("    Late frames: ")
						.append(Recent.lateLine(drawn)).append("\n");
				for (String k : new String[] { "before", "after" }) {
					JSONObject b = speed.optJSONObject(k);
					if (b != null) sb.append("    Behind the screen ").append(k)
							.append(": ").append(b.optInt("hiddenPages"))
							.append(b.optInt("hiddenPages") == 1 ? " hidden page, " : " hidden pages, ")
							.append(b.optInt("listings")).append(b.optInt("listings") == 1 ?
									" listing loading" : " listings loading")
							.append(b.optBoolean("corner") ? ", a game in the corner" : "")
							.append("\n");
				}
				JSONObject threads = speed.optJSONObject("threads");
				JSONObject rn = threads == null ? null : threads.optJSONObject("names");
				if (rn != null && rn.length() > 0) {
					// behind is either the string "unknown" or a boolean, so the string is tested
					// first.
					sb.append("    Threads answering the page: ")
							.append("unknown".equals(threads.opt("behind"))
								? "can't tell, a group couldn't be read"
								: threads.optBoolean("behind")
									? "some in a background group" : "none in a background group");
					for (Iterator<String> it = rn.keys(); it.hasNext();) {
						String name = it.next();
						sb.append("\n      ").append(name).append(" ")
								.append(rn.optString(name));
					}
					sb.append("\n");
				}
			}
			JSONObject machine = r.optJSONObject("machine");
			JSONObject script = r.optJSONObject("script");
			if (machine != null && machine.has("rounds"))
				sb.append("  Machine: ").append(machine.optInt("rounds")).append(" rounds in ")
						.append(machine.optLong("workMs")).append(" ms")
						.append(machine.has("flashMs") ? " \u00b7 1 MB to the flash in "
								+ machine.optLong("flashMs") + " ms" : "")
						.append("\n");
			JSONObject pageScript = script == null ? null : script.optJSONObject("page");
			if (pageScript != null)
				sb.append("  Page script: ").append(pageScript.optInt("rounds")).append(" rounds in ")
						.append(pageScript.optLong("ms")).append(" ms\n");
			JSONObject network = r.optJSONObject("network");
			if (network != null) {
				sb.append("  Network").append("\n");
				JSONArray hosts = network.optJSONArray("hosts");
				for (int i = 0; hosts != null && i < hosts.length(); i++) {
					JSONObject h = hosts.optJSONObject(i);
					sb.append("    ").append(h.optString("host")).append(":");
					String sep = " ";
					// The phases print in connection order, and only those that were timed. The
					// separator changes after the first, so no leading comma appears.
					for (String f : new String[] {
							"name", "connect", "tls", "firstByte" })
						if (h.has(f)) {
							sb.append(sep)
									.append(f.equals("firstByte") ? "first byte" : f)
									.append(" ").append(h.optLong(f)).append(" ms");
							sep = ", ";
						}
					if (h.has("status"))
						sb.append(" \u00b7 ").append(h.optInt("status"));
					if (h.has("failed")) sb.append(" \u00b7 failed at ")
						.append(h.optString("failed")).append(" (")
						.append(h.optString("why")).append(")");
					if (h.optBoolean("notTls")) sb.append(" \u00b7 didn't answer as a secure site");
					if (h.has("issuer")) sb.append(" \u00b7 signed by ")
						.append(h.optString("issuer"));
					if (h.optBoolean("filter")) sb.append(" \u00b7 not a public signer");
					sb.append("\n");
				}
				JSONObject sm = network.optJSONObject("small");
				JSONObject bg = network.optJSONObject("big");
				if (sm != null) sb.append("    Small requests: ").append(sm.optInt("n")).append(" answered, ")
					.append(sm.optInt("failed")).append(" failed, usually ")
					.append(sm.optInt("median"))
					.append(" ms, best ").append(sm.optInt("best"))
					.append(" ms, worst ").append(sm.optInt("worst")).append(" ms\n");
				if (bg != null) {
					// bytes >> 10 gives KB. Dividing kbps by 100 and then by 10.0 keeps one
					// decimal, so 23456 kbps shows as 23.4 Mbps.
					sb.append("    Read ").append(bg.optLong("bytes") >> 10)
							.append(" KB in ").append(bg.optLong("ms")).append(" ms: ")
							// kbps to Mbps in whole tenths
							.append(bg.optLong("kbps") / 100 / 10.0).append(" Mbps");
					if (bg.has("avgKbps"))
						sb.append(bg.optBoolean("steady") ? " once settled"
									: " once settled (it kept wavering)")
							.append(", after ").append(bg.optLong("rampMs")).append(" ms speeding up")
							.append(" \u00b7 ").append(bg.optLong("avgKbps") / 100 / 10.0)
							.append(" Mbps on average");
					sb.append("\n");
				}
				if (network.has("bigFailed")) sb.append("    The read failed (")
					.append(network.optString("bigFailed")).append(")\n");
				if (network.optBoolean("bigPaused")) sb.append("    The connection then paused for over 2 seconds, so the read stopped there\n");
				if (network.optBoolean("noRead")) sb.append("    Not read: this connection is on a data plan\n");
			}
			JSONObject app = r.optJSONObject("app");
			JSONArray lines = app == null ? null : app.optJSONArray("lines");
			for (int i = 0; lines != null && i < lines.length(); i++)
				sb.append("  ").append(lines.optString(i)).append("\n");
		}
		// Recent adds its own sections from the rings, such as frames, timeline and launches.
		Recent.text(sb, rings, where);
		SimpleDateFormat df = new SimpleDateFormat("MMM d HH:mm", Locale.US);
		// When telemetry holds no start time, the section headings say "lately" instead of a date.
		String since = tele.optLong("from") > 0
				? " since " + df.format(new Date(tele.optLong("from"))) : " lately";
		StringBuilder profile = new StringBuilder();
		JSONObject tms = tele.optJSONObject("times");
		JSONObject tcs = tele.optJSONObject("counts");
		for (Iterator<String> it = tms == null ? null : tms.keys();
				it != null && it.hasNext(); ) {
			String k = it.next();
			JSONObject v = tms.optJSONObject(k);
			// Timings with no samples are skipped, which also keeps the average's division from
			// dividing by zero.
			if (v == null || v.optLong("n") <= 0) continue;
			profile.append("  ").append(k).append(": average ")
					.append(v.optLong("totalMs") / v.optLong("n"))
					.append(" ms over ").append(v.optLong("n"))
					.append(", longest ").append(v.optLong("maxMs")).append(" ms\n");
		}
		for (Iterator<String> it = tcs == null ? null : tcs.keys();
				it != null && it.hasNext(); ) {
			String k = it.next();
			// Only counters whose names start with these five prefixes are listed.
			if (!k.startsWith("ui.") && !k.startsWith("mem.")
					&& !k.startsWith("web.") && !k.startsWith("app.")
					&& !k.startsWith("launch.")) continue;
			profile.append("  ").append(k).append(" ")
					.append(tcs.optLong(k)).append("\n");
		}
		if (profile.length() > 0)
			sb.append("\nHow it has been running").append(since).append("\n").append(profile);
		sb.append("\nSettings\n  leagues off: ");
		String off = "";
		// "none" when no league is hidden, otherwise the leagues joined by commas.
		if (Prefs.hidden().isEmpty()) off += "none";
		for (Iterator<String> i = Prefs.hidden().iterator(); i.hasNext();)
			off = off.isEmpty() ? i.next() : off + ", " + i.next();
		sb.append(off)
				.append("\n  breaks covered: ")
				.append(Prefs.sp.getBoolean("breaks", true) ? "yes" : "no")
				.append(" \u00b7 teams followed: ").append(Prefs.teams().length())
				.append("\n");
		Sync sy = Sync.get(App.context);
		// The kept sync state is read from storage first if it hasn't been loaded yet.
		if (!sy.kept) sy.readKept();
		if (!sy.linked) {
			sb.append("Linked devices: not linked");
		} else {
			// lastUptime is in elapsedRealtime ms. A negative value means no sync this start, and
			// the text then says "before this start" if lastSync is set, or "never" otherwise.
			long ago = sy.lastUptime >= 0
					? (SystemClock.elapsedRealtime() - sy.lastUptime) / 60000L : -1L;
			sb.append("Linked devices: linked, " + sy.devices
					+ " in the household, last sync "
					+ (ago >= 0 ? ago + " minutes ago"
							: sy.lastSync > 0 ? "before this start" : "never")
					+ (sy.failure.isEmpty() ? "" : ", last failure: " + sy.failure));
		}
		sb.append("\n");
		sb.append("\nSources on this ").append(where)
				.append(" (standing, -30 to +20 \u00b7 sharpest picture seen \u00b7 how long a session lasts)\n");
		for (String f : Providers.ALL) {
			sb.append("  ").append(f).append(": ");
			if (Control.off(f)) {
				sb.append("off");
			} else {
				// Maps a score of 0 to 1 onto -30 to +20 around 0.6. For example 1.0 gives +20,
				// 0.0 gives -30, and a source with no score shows 0.
				int standing = Math.round((Health.sp.getFloat(f + ".score", 0.6F) - 0.6F) * 50.0F);
				sb.append(standing >= 0 ? "+" : "").append(standing);
				int height = Health.sp.getInt(f + ".height", 0);
				if (height > 0) sb.append(" \u00b7 ").append(height).append("p");
				long ms = Health.sp.getLong(f + ".ms", 0L);
				// Shown in tenths of a second, so 2345 ms shows as 2.3 s.
				if (ms > 0) sb.append(" \u00b7 starts in ").append(ms / 100 / 10.0).append(" s");
				long life = Health.sessionLife(f);
				// A session shorter than a minute still shows as 1 min.
				if (life > 0) sb.append(" \u00b7 sessions about ")
						.append(Math.max(1L, life / 60000L)).append(" min");
			}
			sb.append("\n");
		}
		sb.append("\nControl file\n  ").append(Control.summary()).append("\n");
		sb.append("\nStreams that let it down").append(since).append("\n");
		JSONArray fail = tele.optJSONArray("failures");
		// At most the first 25 failures are listed.
		for (int i = 0; fail != null && i < Math.min(fail.length(), 25); i++) {
			JSONObject f = fail.optJSONObject(i);
			sb.append("  ").append(df.format(new Date(f.optLong("at"))))
					.append(" \u00b7 ").append(f.optString("source"))
					.append(" \u00b7 ").append(f.optString("host"))
					.append(" \u00b7 ").append(f.optString("phase")).append(" \u00b7 ")
					.append(f.optString("why")).append(" \u00b7 after ")
					.append(f.optLong("ms") / 1000).append(" s\n");
		}
		JSONObject err = tele.optJSONObject("errors");
		if (err != null && err.length() > 0) {
			sb.append("\nProblems").append(since).append("\n");
			for (Iterator<String> i = err.keys(); i.hasNext();) {
				String k = i.next();
				// Each problem shows as its count, a multiplication sign, then its name.
				sb.append("  ").append(err.optLong(k)).append("\u00d7 ").append(k)
						.append("\n");
			}
		}
		sb.append("\nApp log (latest last)\n").append(log());
		// The body so far is masked and passed to scrub with a 200000 limit. The crash trace is
		// appended afterwards, masked on its own, and is not held to that limit.
		StringBuilder out = new StringBuilder(Telemetry.scrub(200_000,
				PRIVATE.matcher(sb.toString()).replaceAll("<hidden>")));
		// the newest crash, with its trace
		JSONArray crashes = tele.optJSONArray("crashes");
		JSONObject last = rings.optJSONObject("crash");
		// The crash kept in the rings is preferred. Otherwise the first entry of telemetry's crash
		// list is used.
		if (last == null && crashes != null) last = crashes.optJSONObject(0);
		if (last != null) out.append("\nLast crash, ")
				.append(df.format(new Date(last.optLong("at"))))
				.append("\n")
				.append(PRIVATE.matcher(last.optString("trace")).replaceAll("<hidden>"))
				.append("\n");
		// Applied to the whole text, trace included. "telemetry" becomes "tel" and "statistics"
		// becomes "stat", because only the matched tails are removed.
		return BARRED.matcher(out).replaceAll("");
	}

	// holds the newest report made on the device and sends it; its code, or null with none made
	public static String send() {
		String[] parked = made;
		App ctx = App.context;
		// Nothing is written when no report is parked or the app context is gone. A failed write
		// also returns null and nothing is sent.
		if (parked == null || ctx == null) return null;
		synchronized (HELD) {
			try {
				Control.write(new File(ctx.getNoBackupFilesDir(), "report-held.json"),
						parked[0].getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) { return null; }
			// The new file replaces any earlier held report. Clearing the flag and the wait lets
			// sendHeld try at once.
			noneHeld = false;
			nextTry = 0;
			misses = 0;
		}
		sendHeld();
		// The code is returned even if this post fails, since the file stays held for a later try.
		return parked[1];
	}

	// sends a report held on the device, if there is one and it is time to try
	public static void sendHeld() {
		App ctx = App.context;
		// noneHeld lets repeated calls return without touching the disk.
		if (noneHeld || ctx == null) return;
		String code;
		synchronized (HELD) {
			File f = new File(App.context.getNoBackupFilesDir(), "report-held.json");
			// The missing file is remembered so later calls skip the folder until send writes
			// again.
			if (!f.exists()) {
				noneHeld = true;
				return;
			}
			// held for over a week: dropped
			if (System.currentTimeMillis() - f.lastModified() > 604_800_000L) {
				f.delete();
				noneHeld = true;
				Recent.note("report", "kept too long, dropped");
				return;
			}
			// Neither waiting nor having no network counts as a miss, and the file stays held.
			if (SystemClock.uptimeMillis() < nextTry) return;
			if ("none".equals(Chip.network(ctx))) return;
			String body;
			try { body = Chip.read(f); } catch (IOException e) { return; }
			// 200 and 409: the report arrived; 400 and 413: it never will
			int code_ = Telemetry.post("report", body);
			boolean told = code_ == 200 || code_ == 409;
			boolean left = code_ == 400 || code_ == 413;
			if (told || left) {
				f.delete();
				noneHeld = true;
				if (left) return;
				// The code is read back from the held body, since made may already hold a newer
				// report.
				try { code = new JSONObject(body).optString("code"); }
				catch (Exception e) { return; }
			} else {
				// with no answer at all the wait grows step by step
				nextTry = SystemClock.uptimeMillis() + (code_ != 0 ? 15 * 60_000L
					: NEXT_TRY_MS[Math.min(misses++, NEXT_TRY_MS.length - 1)]);
				return;
			}
		}
		// The listener runs after the lock is released, so it can't hold up another send.
		Recent.note("report", "sent");
		Consumer<String> cb = delivered;
		if (cb != null) cb.accept(code);
	}

}
