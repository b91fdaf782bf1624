/*
 * Gathers device and network details for diagnostics and finds a channel's live streams in paged
 * JSON responses, alongside small file and hash helpers. about() probes the chip, cores and GPU
 * once per build fingerprint and caches the results in shared preferences; brief() and
 * testMachine() read from it, and testMachine() keeps its answer in a static field. live() posts
 * to the streams tab, then alternates collect() for live entries and continuation() for the next
 * page token, with hasLive() and titleText() doing the JSON matching. accepted() feeds notes()
 * into record(), which keeps the last notice in its own preferences and skips repeats.
 */
package app.dalnevia.sports;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Chip {
	public static final float[] LIQUID_Y = {0f, 900f, 52.22f, 0f, .33f, .75f, .25f, 1f};
	public static final float[] SLOSH_X = {0f, 2100f, 0f, -51.2f, .25f, .5f, .35f, 1f};
	public static final float[] GLOW_SCALE = {500f, 1300f, .6f, 1f, .16f, 1f, .3f, 1f};
	public static final float[] GLOW_ALPHA = {500f, 1300f, 0f, 0f, .45f, 1f, 1f, .7f};
	public static final float[] PLAY_SCALE = {600f, 650f, .4f, 1f, .3f, 1.55f, .5f, 1f};
	public static final float[] PLAY_ALPHA = {600f, 300f, 0f, 1f, 0f, 0f, 1f, 1f};
	public static final float[] FLASK_Y = {1050f, 800f, 0f, -26f, .5f, 0f, .15f, 1f};
	public static final float[] FLASK_SCALE = {1050f, 800f, 1f, .78f, .5f, 0f, .15f, 1f};
	public static final float[] WORD_Y = {1150f, 750f, 9f, 0f, .16f, 1f, .3f, 1f};
	public static final float[] WORD_ALPHA = {1150f, 750f, 0f, 1f, .16f, 1f, .3f, 1f};
	public static final float[] DEPTH_ALPHA = {400f, 700f, 0f, 1f, 0f, 0f, 1f, 1f};
	public static final float[] BUBBLE_Y = {0f, 1100f, 0f, -22.7f, .42f, 0f, 1f, 1f};
	public static final float[] BUBBLE_ALPHA = {0f, 1100f, 0f, 0f, .2f, 1f, 1f, 0f};
	public static final float[][] BUBBLES = {
			{38.22f, 81.74f, 1.25f, 400f}, {56.66f, 82.09f, .9f, 600f},
			{47.44f, 81.39f, 1.6f, 800f}, {62.8f, 82.19f, .8f, 1000f}};
	public static final int[] DRAWABLES = {R.drawable.brew_glow, R.drawable.brew_tint,
			R.drawable.brew_liquid, R.drawable.brew_depth, R.drawable.brew_play,
			R.drawable.brew_rest, R.drawable.brew_word};
	public static final float[][] BOXES = {
			{-18, -3, 136, 136}, {18, 15, 64, 79}, {22, 42, 107, 49}, {22, 35, 55, 54},
			{42, 50, 23, 26}, {16, 1, 68, 95}, {53, 107, 133, 56}};

	/**
	 * Raw-text markers that live() searches for to spot ended streams; live() reads exactly the
	 * first two entries.
	 */
	public static final String[] FINISHED = {"\"content\":\"Streamed ",
			"\"simpleText\":\"Streamed "};

	/**
	 * Cached emulator verdict for testMachine(): null until first computed, and volatile so other
	 * threads see the stored value.
	 */
	public static volatile Boolean virtual;

	/**
	 * Synchronized so concurrent first calls do not both run the slow probes and race on the same
	 * preferences file.
	 */
	public static synchronized LinkedHashMap<String, String> about(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("elixrsports_chip", Context.MODE_PRIVATE);
		LinkedHashMap<String, String> out = new LinkedHashMap<>();
		// Cache key: the build fingerprint plus a fixed suffix, so a system update or a change of
		// suffix forces a fresh probe.
		String device = Build.FINGERPRINT + "/38";
		// Cache hit: only non-empty stored values are returned, so a probe that found nothing
		// leaves its key absent rather than empty.
		if (device.equals(prefs.getString("for", null))) {
			String[] keys = {"chip", "cpu", "gpu", "gl"};
			for (String k : keys) {
				String value = prefs.getString(k, "");
				if (!value.isEmpty()) out.put(k, value);
			}
			return out;
		}
		Chip.put(out, "chip", soc());
		Chip.put(out, "cpu", cores());
		String[] gl = graphics();
		Chip.put(out, "gpu", gl[0]);
		Chip.put(out, "gl", gl[1]);
		// clear() drops the values stored for the previous fingerprint before the new ones and the
		// key are written.
		SharedPreferences.Editor e = prefs.edit().clear().putString("for", device);
		for (Map.Entry<String, String> i : out.entrySet())
			e.putString(i.getKey(), i.getValue());
		e.apply();
		return out;
	}

	public static void accepted(Context context, JSONObject control, boolean empty, boolean newControl) {
		// Returns when notice is the JSON boolean false or the control is new.
		if (Boolean.FALSE.equals(control.opt("notice")) || newControl) return;
		// Records only when the caller reports empty or a hotfix object exists; optLong gives 0
		// for a missing serial, so such controls all share the key control:0.
		if (empty || control.optJSONObject("hotfix") != null)
			record(context, "control:" + control.optLong("serial"), "applied", notes(control), "");
	}

	public static JSONObject brief(Context context) {
		JSONObject out = Qr.of("form", Http.of(context), "make", Build.MANUFACTURER,
				"model", Build.MODEL, "android", Build.VERSION.RELEASE, "network", network(context));
		// about() may run the full hardware probe on first use; chip is added only when it came
		// back non-blank.
		String chip = (String) about(context).get("chip");
		if (chip != null) Qr.put(out, "chip", chip);
		// The test flag is set only when testMachine() judges the device an emulator; otherwise
		// the key is left out.
		if (testMachine(context)) Qr.put(out, "test", true);
		return out;
	}

	/**
	 * Walks the JSON tree depth-first, putting live video ids with their titles into out; the
	 * LinkedHashMap keeps first-seen order, and a repeated id only replaces its title.
	 */
	public static void collect(Object value, LinkedHashMap out) {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			JSONObject lockup = object.optJSONObject("lockupViewModel");
			JSONObject renderer = object.optJSONObject("videoRenderer");
			// lockupViewModel wins over videoRenderer on the same object, and a matched node's
			// children are not searched further.
			if (lockup != null) {
				if ("LOCKUP_CONTENT_TYPE_VIDEO".equals(lockup.optString("contentType"))
						&& hasLive(lockup.opt("contentImage"))) {
					String id = lockup.optString("contentId");
					JSONObject metadata = lockup.optJSONObject("metadata");
					JSONObject modern = metadata == null ? null : metadata.optJSONObject("lockupMetadataViewModel");
					String title = titleText(modern == null ? null : modern.optJSONObject("title"));
					// An entry needs an id that fully matches OfficialYouTube.ID and a non-empty
					// title, otherwise it is skipped silently.
					if (OfficialYouTube.ID.matcher(id).matches() && !title.isEmpty())
						out.put(id, title);
				}
			} else if (renderer != null) {
				if (hasLive(renderer.opt("badges")) || hasLive(renderer.opt("thumbnailOverlays"))) {
					String id = renderer.optString("videoId");
					String title = titleText(renderer.optJSONObject("title"));
					if (OfficialYouTube.ID.matcher(id).matches() && !title.isEmpty())
						out.put(id, title);
				}
			} else {
				// Plain containers: every value is searched, so matches may sit at any depth.
				Iterator<String> keys = object.keys();
				while (keys.hasNext()) collect(object.opt(keys.next()), out);
			}
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) collect(array.opt(i), out);
		}
	}

	/**
	 * Depth-first search that returns the first usable page token, or null.
	 */
	public static String continuation(Object value) {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			JSONObject item = object.optJSONObject("continuationItemRenderer");
			if (item != null) {
				JSONObject endpoint = item.optJSONObject("continuationEndpoint");
				JSONObject command = endpoint == null ? null : endpoint.optJSONObject("continuationCommand");
				String token = command == null ? "" : command.optString("token");
				// An empty or over-16384-character token counts as not found, so the search moves
				// on to later siblings instead of stopping.
				return token.isEmpty() || token.length() > 16384 ? null : token;
			}
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String found = continuation(object.opt(keys.next()));
				if (found != null) return found;
			}
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) {
				String found = continuation(array.opt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Builds a summary such as 4× Cortex-A55 @ 1.8 GHz + 4× Cortex-A76 @ 2.4 GHz by grouping cores
	 * with identical labels in first-seen order.
	 */
	public static String cores() {
		LinkedHashMap<String, Integer> names = new LinkedHashMap<>();
		ArrayList<String> tags = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
			String line, implementer = null;
			while ((line = reader.readLine()) != null) {
				int colon = line.indexOf(':');
				if (colon < 0) continue;
				String key = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				// Each CPU part pairs with the latest implementer line above it; parts are taken
				// to follow core order, which the loop below relies on.
				if (key.equals("CPU implementer")) implementer = value;
				else if (key.equals("CPU part")) tags.add(partName(implementer, value));
			}
		} catch (Exception ignored) {
		}
		String[] tag = tags.toArray(new String[0]);
		// Loops over availableProcessors(), not over the parsed tags, so cores without a tag fall
		// back to the label core.
		for (int i = 0, n = Runtime.getRuntime().availableProcessors(); i < n; i++) {
			String name = i < tag.length && tag[i] != null ? tag[i] : "core";
			long hz = 0;
			String path = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq";
			try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
				// cpuinfo_max_freq is in kHz, so 1800000 divided by 1e6 prints 1.8 GHz; an
				// unreadable file leaves hz at 0 and the speed is omitted.
				hz = Long.parseLong(reader.readLine().trim());
			} catch (Exception ignored) {
			}
			String label = name + (hz > 0 ? String.format(java.util.Locale.US, " @ %.1f GHz", hz / 1e6) : "");
			names.put(label, names.containsKey(label) ? names.get(label) + 1 : 1);
		}
		StringBuilder out = new StringBuilder();
		for (Map.Entry<String, Integer> e : names.entrySet())
			out.append(out.length() > 0 ? " + " : "").append(e.getValue())
					.append("× ").append(e.getKey());
		return out.toString();
	}

	/**
	 * Builds a diagnostics map for a failed download from the URL, the trace counters and up to
	 * five links of the cause chain.
	 */
	public static LinkedHashMap fields(String url, UpdateDownloadDiagnostics.Trace trace, Throwable problem) {
		LinkedHashMap out = new LinkedHashMap<String, Object>();
		out.put("host", HttpDiagnostics.host(url));
		// Last path segment with any query or fragment cut off; it is kept only when it matches
		// the release file pattern, with up to three dash-separated version parts.
		String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[?#].*", "");
		if (name.matches("(?i)(ELIXR|ElixrTube|ElixrSports|DalneviaSports)(-[0-9.]+){0,3}\\.apk"))
			out.put("releaseFilename", name);
		// 0 when the trace never started; negative spans are clamped to 0.
		out.put("elapsedMs", trace.startedNanos == 0 ? 0L
				: Math.max(0L, (System.nanoTime() - trace.startedNanos) / 1_000_000L));
		out.put("downloadPhase", trace.phase);
		out.put("bytesRead", trace.bytes);
		out.put("expectedBytes", trace.expected);
		out.put("httpStatus", trace.httpStatus);
		ArrayList<String> causes = new ArrayList<>();
		Throwable current = problem;
		while (current != null && causes.size() < 5) {
			// Simple class name reduced to identifier characters and capped at 64; anonymous
			// classes yield an empty type.
			String type = current.getClass().getSimpleName()
					.replaceAll("[^A-Za-z0-9_$]", "");
			if (type.length() > 64) type = type.substring(0, 64);
			// A null message becomes the text null, which matches none of the labels.
			String text = String.valueOf(current.getMessage()).toLowerCase(Locale.ROOT);
			String label = text.contains("bad_decrypt") ? ":BAD_DECRYPT"
					: text.contains("connection reset") ? ":CONNECTION_RESET"
					: (text.contains("unexpected eof") || text.equals("unexpected end of stream")
					|| current instanceof java.io.EOFException) ? ":UNEXPECTED_EOF" : "";
			if (label.isEmpty()) {
				// Example: the message HTTP 503 Service Unavailable lowercases to http 503, giving
				// IOException:HTTP_503, and fills httpStatus when the trace still had 0.
				java.util.regex.Matcher status = java.util.regex.Pattern.compile("http ([1-5][0-9]{2})").matcher(text);
				if (status.find()) {
					label = ":HTTP_" + status.group(1);
					if (trace.httpStatus == 0)
						out.put("httpStatus", Integer.parseInt(status.group(1)));
				}
			}
			causes.add(type + label);
			// Stops on a throwable that names itself as its cause, which would otherwise repeat
			// until the five-link cap.
			if (current.getCause() == current) break;
			current = current.getCause();
		}
		out.put("causes", causes);
		return out;
	}

	/**
	 * Reads the GPU renderer and GL version strings by making a temporary ES2 context current on a
	 * 1×1 offscreen surface; each failed step returns the empty pair.
	 */
	public static String[] graphics() {
		String[] out = {"", ""};
		android.opengl.EGLDisplay display = android.opengl.EGL14.eglGetDisplay(
				android.opengl.EGL14.EGL_DEFAULT_DISPLAY);
		if (display == android.opengl.EGL14.EGL_NO_DISPLAY) return out;
		int[] version = new int[2];
		if (!android.opengl.EGL14.eglInitialize(display, version, 0, version, 1)) return out;
		android.opengl.EGLConfig[] config = new android.opengl.EGLConfig[1];
		int[] count = new int[1];
		int[] configAttrs = {android.opengl.EGL14.EGL_RENDERABLE_TYPE,
				android.opengl.EGL14.EGL_OPENGL_ES2_BIT,
				android.opengl.EGL14.EGL_SURFACE_TYPE, android.opengl.EGL14.EGL_PBUFFER_BIT,
				android.opengl.EGL14.EGL_NONE};
		if (!android.opengl.EGL14.eglChooseConfig(display, configAttrs, 0,
				config, 0, 1, count, 0) || count[0] == 0) return out;
		int[] contextAttrs = {android.opengl.EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
				android.opengl.EGL14.EGL_NONE};
		android.opengl.EGLContext context = android.opengl.EGL14.eglCreateContext(display,
				config[0], android.opengl.EGL14.EGL_NO_CONTEXT, contextAttrs, 0);
		if (context == android.opengl.EGL14.EGL_NO_CONTEXT) return out;
		android.opengl.EGLSurface surface = android.opengl.EGL14.eglCreatePbufferSurface(display,
				config[0], new int[]{android.opengl.EGL14.EGL_WIDTH, 1,
						android.opengl.EGL14.EGL_HEIGHT, 1, android.opengl.EGL14.EGL_NONE}, 0);
		// The finally block runs even on the early return, unbinding the context and freeing the
		// surface, context and thread state.
		try {
			if (surface == android.opengl.EGL14.EGL_NO_SURFACE
					|| !android.opengl.EGL14.eglMakeCurrent(display, surface, surface, context))
				return out;
			String renderer = android.opengl.GLES20.glGetString(android.opengl.GLES20.GL_RENDERER);
			String version2 = android.opengl.GLES20.glGetString(android.opengl.GLES20.GL_VERSION);
			out[0] = renderer == null ? "" : renderer;
			out[1] = version2 == null ? "" : version2;
		} finally {
			android.opengl.EGL14.eglMakeCurrent(display, android.opengl.EGL14.EGL_NO_SURFACE,
					android.opengl.EGL14.EGL_NO_SURFACE, android.opengl.EGL14.EGL_NO_CONTEXT);
			if (surface != android.opengl.EGL14.EGL_NO_SURFACE)
				android.opengl.EGL14.eglDestroySurface(display, surface);
			android.opengl.EGL14.eglDestroyContext(display, context);
			android.opengl.EGL14.eglReleaseThread();
		}
		return out;
	}

	/**
	 * Before Q there is no hardware flag, so codecs are judged by name: the software prefixes or a
	 * .sw. segment mark them as not hardware.
	 */
	public static boolean hardware(MediaCodecInfo codec) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			return codec.isHardwareAccelerated();
		String name = codec.getName().toLowerCase(Locale.US);
		return !name.startsWith("omx.google.") && !name.startsWith("c2.android.")
				&& !name.contains(".sw.");
	}

	/**
	 * True if either live badge marker appears at any depth inside value; non-JSON values give
	 * false.
	 */
	public static boolean hasLive(Object value) {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			if ("THUMBNAIL_OVERLAY_BADGE_STYLE_LIVE".equals(object.optString("badgeStyle"))
					|| "BADGE_STYLE_TYPE_LIVE_NOW".equals(object.optString("style")))
				return true;
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) if (hasLive(object.opt(keys.next()))) return true;
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) if (hasLive(array.opt(i))) return true;
		}
		return false;
	}

	/**
	 * Returns live stream ids and titles for a channel, fetched page by page.
	 */
	public static LinkedHashMap<String, String> live(String channelId) throws IOException {
		LinkedHashMap<String, String> out = new LinkedHashMap<String, String>();
		HashSet<String> next = new HashSet<>();
		JSONObject first = Qr.of("browseId", channelId, "params", "EgdzdHJlYW1z8gYECgJ6AA%3D%3D");
		String body = Tube.post("browse", Tube.web(), first);
		// Neither renderer name in the first page means the layout is not the one collect() reads,
		// so it fails instead of returning an empty map.
		if (!body.contains("lockupViewModel") && !body.contains("videoRenderer"))
			throw new IOException("Channel streams tab changed");
		// Stops at the first page that shows finished streams, or after six pages.
		for (int page = 1; ; page++) {
			// Raw substring checks judge the page before parsing, so a page with finished streams
			// and no live ones ends the loop without being parsed.
			boolean live = body.contains("THUMBNAIL_OVERLAY_BADGE_STYLE_LIVE")
					|| body.contains("BADGE_STYLE_TYPE_LIVE_NOW");
			boolean past = false;
			String[] finished = FINISHED;
			for (int i = 0; i < 2; i++) if (body.contains(finished[i])) { past = true; break; }
			if (!live && past) break;
			JSONObject response;
			try {
				response = new JSONObject(body);
			} catch (JSONException e) {
				throw new IOException("Unreadable channel streams tab");
			}
			if (live) collect(response, out);
			String token = past || page >= 6 ? null : continuation(response);
			// A token already requested ends the walk, preventing a loop when pages point back to
			// each other.
			if (token == null || !next.add(token)) return out;
			JSONObject request = Qr.of("continuation", token);
			body = Tube.post("browse", Tube.web(), request);
		}
		return out;
	}

	/**
	 * Stores the trimmed value and skips null or blank ones, so the cache in about() never holds
	 * empty strings.
	 */
	public static void put(LinkedHashMap out, String key, String value) {
		if (value != null && !value.trim().isEmpty()) out.put(key, value.trim());
	}

	/**
	 * Integer.decode accepts the hex form, so part 0xd05 hits case 0xd05 and gives Cortex-A55; the
	 * table applies only when the implementer is missing or 0x41, otherwise the maker code is
	 * shown, and unparseable parts return core plus the raw text.
	 */
	public static String partName(String implementer, String part) {
		int id;
		try {
			id = Integer.decode(part);
		} catch (Exception ignored) {
			return "core " + part;
		}
		if (implementer != null && !implementer.equalsIgnoreCase("0x41"))
			return "core " + part + " (maker " + implementer + ")";
		switch (id) {
			case 0xd03: return "Cortex-A53";
			case 0xd05: return "Cortex-A55";
			case 0xd09: return "Cortex-A73";
			case 0xd0a: return "Cortex-A75";
			case 0xd0b: return "Cortex-A76";
			case 0xd0d: return "Cortex-A77";
			case 0xd41: return "Cortex-A78";
			case 0xd44: return "Cortex-X1";
			case 0xd46: return "Cortex-A510";
			case 0xd47: return "Cortex-A710";
			case 0xd07: return "Cortex-A57";
			case 0xd08: return "Cortex-A72";
			case 0xd01: return "Cortex-A32";
			case 0xd04: return "Cortex-A35";
			case 0xc0f: return "Cortex-A15";
			case 0xc0e: return "Cortex-A17";
			case 0xc09: return "Cortex-A9";
			case 0xc07: return "Cortex-A7";
			default: return "core " + part;
		}
	}

	/**
	 * Hashes the characters by xor then multiply with 64-bit overflow; a result of 0 is mapped to
	 * 1, so the return value is never zero.
	 */
	public static long print(String value) {
		long hash = -3_750_763_034_362_895_579L;
		for (int i = 0; i < value.length(); i++) hash = (hash ^ value.charAt(i)) * 1_099_511_628_211L;
		return hash == 0 ? 1 : hash;
	}

	/**
	 * Ethernet is checked before Wi-Fi and Wi-Fi before cellular, so a network with several
	 * transports gets the first match; no capabilities gives none and any exception gives unknown.
	 */
	public static String network(Context context) {
		try {
			android.net.ConnectivityManager service = (android.net.ConnectivityManager)
					context.getSystemService(Context.CONNECTIVITY_SERVICE);
			android.net.NetworkCapabilities capabilities = service == null ? null
					: service.getNetworkCapabilities(service.getActiveNetwork());
			if (capabilities == null) return "none";
			if (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET))
				return "wired";
			if (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI))
				return "wifi";
			if (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR))
				return "mobile";
			return "other";
		} catch (Exception ignored) {
			return "unknown";
		}
	}

	/**
	 * Hotfix notes take priority over a string notice.
	 */
	public static String notes(JSONObject control) {
		JSONObject hotfix = control.optJSONObject("hotfix");
		String value = hotfix == null ? "" : hotfix.optString("notes", "");
		if (value.isEmpty() && control.opt("notice") instanceof String)
			value = control.optString("notice");
		// Runs of control characters collapse to one space, so a multi-line note becomes one line.
		value = value.replaceAll("[\\p{Cntrl}]+", " ").trim();
		// Text that is empty, longer than 240 characters, or contains :// or braces is replaced by
		// the stock message that record() also recognizes.
		if (value.isEmpty() || value.length() > 240 || value.contains("://")
				|| value.contains("{") || value.contains("}"))
			return "Small improvements and fixes for the app.";
		return value;
	}

	/**
	 * Keeps only the latest notice in its own preferences file.
	 */
	public static void record(Context context, String event, String status, String notice, String fix) {
		SharedPreferences prefs = context.getSharedPreferences("hotfix_notices", Context.MODE_PRIVATE);
		// The same event key as the last one stored is never recorded twice.
		if (event.equals(prefs.getString("key", ""))) return;
		// Without a fix, a note equal to the stored one is skipped unless it is the stock message,
		// so repeated generic notices still refresh the record.
		if (fix.isEmpty() && notice.equals(prefs.getString("notes", ""))
				&& !notice.equals("Small improvements and fixes for the app."))
			return;
		prefs.edit().putString("key", event)
				.putString("state", status)
				.putString("notes", notice)
				.putString("set", fix)
				.putLong("at", System.currentTimeMillis())
				.putInt("build", 38).apply();
	}

	/**
	 * Tries, in order, the platform SoC fields on S and later, the first Hardware line of
	 * /proc/cpuinfo, the board platform property, and finally Build.HARDWARE.
	 */
	public static String soc() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			String soc = Build.SOC_MODEL;
			if (!soc.isEmpty() && !soc.equals("unknown"))
				return (!Build.SOC_MANUFACTURER.equals("unknown")
						? Build.SOC_MANUFACTURER + " " : "") + soc;
		}
		LinkedHashMap<String, String> proc = new LinkedHashMap<>();
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				int colon = line.indexOf(':');
				// putIfAbsent keeps the first value for each key, and colon > 0 skips lines with
				// an empty key.
				if (colon > 0) proc.putIfAbsent(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		} catch (Exception ignored) {
		}
		String name = proc.get("Hardware");
		if (name != null && !name.isEmpty()) return name;
		String cpu = "";
		try {
			// Runs getprop as a child process; destroy() in finally ends it even if reading fails.
			Process getprop = new ProcessBuilder("getprop", "ro.board.platform")
					.redirectErrorStream(true).start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(getprop.getInputStream()))) {
				String value = reader.readLine();
				cpu = value == null ? "" : value.trim();
			} finally {
				getprop.destroy();
			}
		} catch (Exception ignored) {
		}
		// The property is shown with Build.HARDWARE in brackets only when the two differ, ignoring
		// case.
		if (!cpu.isEmpty() && !cpu.equalsIgnoreCase(Build.HARDWARE))
			return cpu + " (" + Build.HARDWARE + ")";
		return Build.HARDWARE;
	}

	/**
	 * Computes once and caches in virtual; two threads racing here both compute the same answer.
	 */
	public static boolean testMachine(Context context) {
		Boolean cached = virtual;
		if (cached != null) return cached;
		String identity = (Build.HARDWARE + " " + Build.DEVICE + " " + Build.PRODUCT + " "
				+ Build.FINGERPRINT).toLowerCase(Locale.US);
		boolean emulator = false;
		for (String marker : new String[]{"vsoc", "cuttlefish", "goldfish", "ranchu",
				"generic_x86", "sdk_g"}) emulator |= identity.contains(marker);
		// about() may run the GPU probe on first use; a SwiftShader renderer also marks the device
		// as an emulator.
		String gpu = (String) about(context).get("gpu");
		if (gpu != null) emulator |= gpu.toLowerCase(Locale.US).contains("swiftshader");
		virtual = emulator;
		return emulator;
	}

	/**
	 * Title text from simpleText, then content, then the joined runs text; a null object gives the
	 * empty string.
	 */
	public static String titleText(JSONObject object) {
		if (object == null) return "";
		String simple = object.optString("simpleText", object.optString("content"));
		if (!simple.isEmpty()) return simple;
		JSONArray runs = object.optJSONArray("runs");
		StringBuilder out = new StringBuilder();
		for (int i = 0; runs != null && i < runs.length(); i++) {
			JSONObject run = runs.optJSONObject(i);
			if (run != null) out.append(run.optString("text"));
		}
		return out.toString();
	}

	/**
	 * Reads the whole file as UTF-8, presizing the buffer to the file length with a minimum of 32
	 * bytes.
	 */
	public static String read(File file) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(32, file.length()));
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[16 * 1024];
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Writes to a sibling .part file and then renames it over file, so a failed write leaves the
	 * target untouched.
	 */
	public static boolean write(File file, String body) {
		File part = new File(file.getPath() + ".part");
		try (OutputStream out = new FileOutputStream(part)) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			part.delete();
			return false;
		}
		if (part.renameTo(file)) return true;
		// If the first rename fails, the old file is deleted and the rename tried once more; on a
		// second failure the part file is removed and false returned.
		file.delete();
		if (part.renameTo(file)) return true;
		part.delete();
		return false;
	}
}
