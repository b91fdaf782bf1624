package app.dalnevia.sports;

import android.app.ActivityManager;
import android.content.Context;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.json.JSONArray;
import org.json.JSONObject;

// a rolling record of recent events, memory readings, launches and stops, saved to a file
public abstract class Recent {
	/**
	 * The record is not written until this is set.
	 */
	public static File file;        // the saved recent record
	public static File running;     // the marker that exists only between a start and a finish
	public static boolean dirty;
	public static int minutes;      // readings taken since the process started
	public static int events;

	// the stages a late frame's time is split across, saved by name
	public static final String[] STAGES = {"wait", "input", "anim+layout", "draw", "sync", "issue+swap", "gpu"};
	// the rings, in the order they are saved
	public static final String[] RINGS = {"timeline", "memory", "launches", "stops"};
	// columns of one screen's row: frames, late, unseen, draw time and each stage
	public static final int WIDTH = STAGES.length + 4;
	public static final String[] screens = new String[15 + 1];
	// per-screen frame counters, one row a screen; the last row is the overflow
	public static final AtomicIntegerArray frames = new AtomicIntegerArray((15 + 1) * WIDTH);
	public static JSONObject launch;
	public static JSONObject crash;

	/**
	 * Ring of the last 150 notes. Slot n holds the time, kind and text of the same note across
	 * these three arrays.
	 */
	public static final long[] eventAt  = new long[150];
	public static final long[] memoryAt = new long[60]; // the time of each of the minute's values
	public static final String[] eventKind = new String[150], eventWhat = new String[150];
	public static final int[] memory = new int[60 * 3]; // free, app and low, one reading a minute
	public static final ArrayDeque<JSONObject> launches = new ArrayDeque<>(); // recent launches
	public static final ArrayDeque<JSONObject> stops    = new ArrayDeque<>(); // how the last sessions ended
	public static final ArrayDeque<JSONObject> games    = new ArrayDeque<>(); // the last game screens opened and how they did

	// reused by each minute's reading
	public static final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
	/**
	 * One read of up to 96 bytes covers the first two fields, which are all that is parsed.
	 */
	public static final byte[] statm = new byte[96]; // one read of /proc/self/statm: total size, then resident size

	// keep the crash's trace, cut short, and save the record at once
	public static void crashed(String what, String trace) {
		synchronized (Recent.class) {
			// The trace is cut to 4000 characters. It is set under the class lock because save()
			// reads crash under the same lock.
			crash = Recent.of("at", System.currentTimeMillis(), "trace", trace.length() > 4000 ? trace.substring(0, 4000) : trace);
		}
		// The crash is noted on the timeline, then saved at once instead of waiting for the next
		// minute's reading.
		note("crash", what);
		save();
	}

	public static String delay(JSONObject times) {
		return "usually " + times.optInt("median") + " ms, 95 of 100 under " + times.optInt("p95") + " ms, worst "
				+ times.optInt("worst") + " ms";
	}

	// create the running marker when the app comes to the front, remove it and save when it leaves
	public static void front(boolean shown) {
		// The marker is read under the lock but the file is touched outside it. Before a marker is
		// set, this does nothing.
		File marker;
		synchronized (Recent.class) {
			marker = running;
		}
		if (marker == null)
			return;

		try {
			if (shown)
				marker.createNewFile();
			else {
				marker.delete();
				save();
			}
		}
		catch (IOException e) {}
	}

	// one row of late frames as words: the share that came late and where their time went
	public static String lateLine(JSONObject row) {
		int count = row.optInt("frames");
		int late = row.optInt("late");
		StringBuilder out = new StringBuilder();
		// The share is a whole-number percent, and no frames gives 0 instead of dividing by zero.
		// For example, 7 late of 240 gives "2% of 240".
		out.append(count == 0 ? 0L : late * 100L / count).append("% of ").append(count);

		long total = 0L;
		for (int i = 0; i < STAGES.length; ++i)
			total += row.optLong(STAGES[i]);

		if (total > 0L) {
			out.append(" (");
			String separator = "";
			for (int i = 0; i < STAGES.length; ++i) {
				String stage = STAGES[i];
				if (row.optLong(stage) > 0L) {
					// Each stage's share of the summed stage time is rounded down, so the shown
					// shares can add up to less than 100.
					out.append(separator).append(stage).append(" ").append(row.optLong(stage) * 100L / total).append("%");
					separator = ", ";
				}
			}
			out.append(")");
		}

		if (row.optInt("unseen") > 0)
			out.append(", ").append(row.optInt("unseen")).append(" more unseen");

		if (count > 0 && row.optLong("drawMs") > 0L)
			out.append("; drawing ").append(String.format(Locale.US, "%.1f", (double) row.optLong("drawMs") / count))
			   .append(" ms a frame on average");

		return out.toString();
	}

	// this minute's reading: the free memory, this app's resident size and whether memory is low; -1 where a value could not be read
	public static void minute(Context context) {
		int available;
		int lowMemory;
		try {
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			manager.getMemoryInfo(info);
			// Bytes shifted right by 20 give MB. For example, 3,221,225,472 bytes gives 3072.
			available = (int) (info.availMem >> 20);
			lowMemory = info.lowMemory ? 1 : 0;
		}
		catch (RuntimeException e) {
			available = -1;
			lowMemory = 0;
		}

		int used = -1;
		try (InputStream stream = new FileInputStream("/proc/self/statm")) {
			int read = stream.read(statm);
			int i = 0;
			// Skip the first field (total size) and the space after it. If no space was read, i
			// passes the end and pages stays 0.
			while (i < read && statm[i] != ' ')
				++i;
			++i;

			// the second field: resident pages
			long pages = 0L;
			// Digits are read until the next space or the end of what was read.
			while (i < read && statm[i] >= '0' && statm[i] <= '9')
				pages = pages * 10L + statm[i++] - '0';

			long pageSize;
			try {
				pageSize = Os.sysconf(OsConstants._SC_PAGESIZE);
			}
			catch (RuntimeException e) {
				pageSize = 4096L;
			}
			// For example, 51,200 resident pages of 4096 bytes gives 200 MB. If the file cannot be
			// read, used stays -1.
			used = (int) (pages * pageSize >> 20);
		}
		catch (IOException e) {}

		boolean changed;
		synchronized (Recent.class) {
			// reading() takes no lock itself, so it must run under the class lock that readings()
			// and save() hold. It does not set dirty, so a reading alone triggers no save and is
			// written with the next one.
			reading(available, used, lowMemory, System.currentTimeMillis());
			changed = dirty;
		}
		if (changed)
			save();
	}

	public static synchronized void note(String kind, String what) {
		long time = System.currentTimeMillis();
		if (what == null)
			what = "";
		else if (what.length() > 48)
			what = what.substring(0, 48);

		// events keeps counting past the ring size, so timeline() knows how many notes are held
		// and where the oldest one sits. For example, the 151st note (events 150) overwrites slot
		// 0.
		int slot = events++ % eventAt.length;
		eventAt[slot]   = time;
		eventKind[slot] = kind;
		eventWhat[slot] = what;

		dirty = true;
	}

	// turn a running totals array into one row, blanks left out so a row is as wide as what happened
	public static JSONObject row(int base, int[] totals) {
		// base is the row's offset into totals. The draw column is divided by 100, so 12,345 is
		// saved as drawMs 123.
		JSONObject row = Recent.of("frames", totals[base], "late", totals[base + 1]);
		if (totals[base + 2] != 0)
			Recent.put(row, "unseen", totals[base + 2]);
		if (totals[base + 3] != 0)
			Recent.put(row, "drawMs", totals[base + 3] / 100);

		for (int i = 0; i < STAGES.length; ++i)
			if (totals[base + 4 + i] != 0)
				Recent.put(row, STAGES[i], totals[base + 4 + i]);

		return row;
	}

	/**
	 * Arguments alternate key, value, and keys must be Strings. A trailing key without a value is
	 * ignored. A null value leaves the key out, so "crash" is absent until there is one.
	 */
	public static JSONObject of(Object... pairs) {
		JSONObject out = new JSONObject();
		for (int i = 0; i + 1 < pairs.length; i += 2)
			Recent.put(out, (String) pairs[i], pairs[i + 1]);

		return out;
	}

	/**
	 * Any failure to put is swallowed, so callers never handle JSON exceptions.
	 */
	public static void put(JSONObject object, String key, Object value) {
		try {
			object.put(key, value);
		}
		catch (Exception e) {}
	}

	public static JSONArray readings() {
		JSONArray out = new JSONArray();
		int count = Math.min(minutes, 60);
		// Oldest first. With minutes 70, i runs 10 to 69: slots 10 to 59, then 0 to 9. Each entry
		// is [time, free MB, app MB, low 0 or 1].
		for (int i = minutes - count; i < minutes; ++i) {
			int slot = i % 60;
			out.put(new JSONArray().put(memoryAt[slot]).put(memory[slot * 3]).put(memory[slot * 3 + 1]).put(memory[slot * 3 + 2]));
		}
		return out;
	}

	public static void reading(int available, int used, int lowMemory, long at) {
		int slot = minutes++ % 60;
		memoryAt[slot] = at;
		memory[slot * 3]     = available;
		memory[slot * 3 + 1] = used;
		memory[slot * 3 + 2] = lowMemory;
	}

	// write the whole record to the file
	public static void save() {
		File target;
		String text;
		synchronized (Recent.class) {
			target = file;
			if (target == null)
				return;

			// dirty is cleared under the same lock the text is built under. A note arriving after
			// this marks the next save as needed.
			dirty = false;
			text = Recent.of("saved", System.currentTimeMillis(),
			                 "timeline", timeline(), "memory", readings(),
			                 "launches", list(launches), "stops", list(stops), "games", list(games),
			                 "crash", crash).toString();
		}

		// This lock is separate from the class lock, so notes are not held up by disk writes. Two
		// saves never share the .part file at once.
		synchronized (writing) { // write to one temporary name and swap, so a screen reading the record never meets a half-written one
			File temporary = new File(target.getPath() + ".part");
			try (OutputStream stream = new FileOutputStream(temporary)) {
				stream.write(text.getBytes(StandardCharsets.UTF_8));
			}
			catch (IOException stalled) {
				temporary.delete();
				return;
			}

			// If the rename onto an existing file fails, the old record is deleted and the rename
			// retried. If that fails too, the new text is dropped.
			if (!temporary.renameTo(target)) {
				target.delete();
				if (!temporary.renameTo(target))
					temporary.delete();
			}
		}
	}

	public static final Object writing = new Object();

	/**
	 * Rows are given out first come. An empty row is claimed by the screen asking, and the class
	 * lock keeps two screens from claiming the same row. Once all 15 are taken, every other screen
	 * shares row 15, named "other".
	 */
	public static synchronized int slot(String screen) {
		for (int i = 0; i < 15; ++i) {
			if (screens[i] == null)
				screens[i] = screen;

			if (screens[i].equals(screen))
				return i;
		}

		screens[15] = "other";
		return 15;
	}

	// write one report section as words
	public static void text(StringBuilder out, JSONObject from, String platform) {
		out.append("\nHow this ").append(platform).append(" has been doing\n");

		JSONObject keys = from.optJSONObject("keys");
		if (keys != null && keys.optInt("n") > 0) {
			out.append(platform.equals("TV") ? "  Remote delay, last " : "  Tap delay, last ")
			   .append(keys.optInt("n")).append(platform.equals("TV") ? " presses: " : " taps: ").append(delay(keys)).append("\n");

			JSONObject bad = keys.optJSONObject("screens");
			for (Iterator<String> iterator = bad == null ? null : bad.keys(); iterator != null && iterator.hasNext();) {
				String screen = iterator.next();
				out.append("    ").append(screen).append(": ").append(delay(bad.optJSONObject(screen))).append("\n");
			}
		}

		JSONObject frame = from.optJSONObject("frames");
		if (frame != null && frame.length() > 0) {
			out.append("  Frames that came late\n");
			for (Iterator<String> iterator = frame.keys(); iterator.hasNext();) {
				String screen = iterator.next();
				JSONObject partial = frame.optJSONObject(screen);

				out.append("    ").append(screen).append(": ").append(lateLine(partial)).append("\n");
			}
		}

		JSONArray started = from.optJSONArray("launches");
		if (started != null && started.length() > 0) {
			out.append("  Launches (created: ms from the app's process starting; the rest: ms from then)\n");
			for (int i = 0; i < started.length(); ++i) {
				out.append("    ");

				JSONObject entry = started.optJSONObject(i);
				StringBuilder line = new StringBuilder(when(entry.optLong("at"), "MMM d HH:mm"))
					.append(entry.optBoolean("cold") ? "" : " (already running)").append(":");

				JSONObject marks = entry.optJSONObject("marks");
				for (Iterator<String> iterator = marks == null ? null : marks.keys(); iterator != null && iterator.hasNext();) {
					String mark = iterator.next();
					line.append(" ").append(mark).append(" ").append(marks.optLong(mark));
				}

				if (entry.has("soundMs"))
					line.append(" · sound began ").append(entry.optLong("soundMs")).append(" ms from the process starting");
				if (entry.has("soundAhead"))
					line.append(" · sound ").append(entry.optLong("soundAhead")).append(" ms ahead of the picture");
				if (entry.has("soundLate"))
					line.append(" · sound ").append(entry.optLong("soundLate")).append(" ms behind the picture");

				if (!entry.optString("sound").isEmpty())
					line.append(" · sound ended: ").append(entry.optString("sound"));

				out.append(line.toString()).append("\n");
			}
		}

		JSONArray senses = from.optJSONArray("memory");
		if (senses != null && senses.length() > 0) {
			out.append("  Memory, a reading a minute (time, free MB, this app's MB, without the web engine where it runs apart)");

			for (int i = 0; i < senses.length(); ++i) {
				JSONArray entry = senses.optJSONArray(i);
				// Six readings to a line.
				out.append(i % 6 == 0 ? "\n    " : "   ").append(when(entry.optLong(0), "HH:mm"))
					.append(" ").append(entry.optInt(1)).append(" ").append(entry.optInt(2)).append(entry.optInt(3) > 0 ? " low" : "");
			}
			out.append("\n");
		}

		JSONArray ended = from.optJSONArray("stops");
		if (ended != null && ended.length() > 0) {
			out.append("  How the app last ended\n");
			for (int i = 0; i < ended.length(); ++i) {
				JSONObject entry = ended.optJSONObject(i);
				String how = entry.optString("why");
				if (how.equals("clean"))   how = "left the screen, then ended";
				if (how.equals("unclean")) how = "ended without closing";

				out.append("    ").append(when(entry.optLong("at"), "MMM d HH:mm")).append(": ").append(how)
					.append(entry.optBoolean("inUse") ? " while in use" : "").append(entry.optLong("mb") > 0 ? " (using " + entry.optLong("mb") + " MB)" : "").append("\n");
			}
		}

		JSONArray timeline = from.optJSONArray("timeline");
		if (timeline != null && timeline.length() > 0) {
			out.append("  What happened lately\n");
			for (int i = 0; i < timeline.length(); ++i) {
				JSONArray event = timeline.optJSONArray(i);
				out.append("    ").append(when(event.optLong(0), "MMM d HH:mm:ss")).append(" ")
					.append(event.optString(1)).append(" ").append(event.optString(2)).append("\n");
			}
		}
	}

	public static JSONArray timeline() {
		JSONArray out = new JSONArray();
		int count = Math.min(events, 150);
		// Same ordering as readings(). With events 160, the slots run 10 to 149, then 0 to 9.
		for (int i = events - count; i < events; ++i) {
			int slot = i % 150;
			out.put(new JSONArray().put(eventAt[slot]).put(eventKind[slot]).put(eventWhat[slot]));
		}
		return out;
	}

	// add a launch mark to the launch in progress
	public static synchronized void mark(long at, String text) {
		JSONObject record = launch;
		if (record != null) {
			// If the launch has no "marks" object, the failed put is swallowed and the mark is
			// dropped.
			put(record.optJSONObject("marks"), text, at);
			dirty = true;
		}
	}

	/**
	 * The saved entries go in front of the present ones in their saved order, then the oldest are
	 * trimmed to cap. For example, array [a, b] and deque [c] give [a, b, c], and a cap of 2
	 * leaves [b, c].
	 */
	public static void older(ArrayDeque<JSONObject> into, JSONArray array, int cap) {
		for (int i = array == null ? -1 : array.length() - 1; i >= 0; --i)
			if (array.optJSONObject(i) != null)
				into.addFirst(array.optJSONObject(i));

		while (into.size() > cap)
			into.removeFirst();
	}

	public static JSONArray list(ArrayDeque<JSONObject> from) {
		JSONArray out = new JSONArray();
		for (JSONObject entry : from)
			out.put(entry);

		return out;
	}

	public static int[] totals() {
		int[] sum = new int[WIDTH];
		// Column i % WIDTH is summed across all 16 rows, giving app-wide totals for each column.
		for (int i = 0; i < sum.length * (15 + 1); ++i)
			sum[i % WIDTH] += frames.get(i);

		return sum;
	}

	public static String when(long ms, String pattern) {
		// A new formatter is made on each call because SimpleDateFormat is not safe to share
		// across threads. Times show in the device's default zone.
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(ms));
	}
}
