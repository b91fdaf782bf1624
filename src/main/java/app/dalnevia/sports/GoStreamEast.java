package app.dalnevia.sports;

import android.net.Uri;
import android.util.Base64;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Decrypts GoStreamEast's match listing and turns its matches into feeds.
public abstract class GoStreamEast {
	/**
	 * Group 1 is the 1–4 digit channel number. matches() must cover the whole URL, so one with a
	 * query or an extra path segment falls through to the generic candidate.
	 */
	public static final Pattern CENTER_PAGE = Pattern.compile("(?i)https://(?:streamec|embedcenter)\\.st/embed/ch(\\d{1,4})\\.php");

	// Substitution table applied to the reversed listing body before Base64 decoding.
	static final String DECODER = "nQfwYUP7FyWvA30I5EaSh2-JRt_6kor9x1BDZCXGLeucVTblO8pmiKjNzqM4sHdg";

	/**
	 * Shape problems raise IOException. A wrong key or altered data fails GCM tag verification in
	 * doFinal with a BadPaddingException subtype, so nothing unverified is parsed.
	 */
	public static JSONObject decode(String token) throws IOException, InvalidAlgorithmParameterException,
		InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
		NoSuchPaddingException, JSONException {
		// Bound the input before doing any work on it.
		if (token == null || token.length() > 2_097_152)
			throw new IOException("GoStreamEast listing size");
		// Trimming comes after the 2 MiB (2_097_152) size check, so surrounding whitespace counts
		// toward that limit.
		token = token.trim();
		// 42 is the "k1" prefix plus 40 body characters. 40 Base64 characters decode to 30 bytes,
		// which covers the 29-byte minimum checked below.
		if (!token.startsWith("k1") || token.length() < 42)
			throw new IOException("GoStreamEast listing format changed");
		// The body after the "k1" prefix is read backwards and mapped through DECODER.
		var alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
		var body = new StringBuilder(token.length() - 2);
		// The loop stops at index 2, so the prefix is never mapped. For "k1abc" the mapped body
		// comes from "cba".
		for (var i = token.length() - 1; i >= 2; i--) {
			// Both tables hold 64 characters, so any index found here is valid in DECODER.
			// Whitespace inside the body is rejected.
			var value = alphabet.indexOf(token.charAt(i));
			if (value < 0) throw new IOException("GoStreamEast listing encoding");
			body.append(DECODER.charAt(value));
		}
		// URL_SAFE expects '-' and '_'. Malformed input throws an unchecked
		// IllegalArgumentException that is not among the declared exceptions.
		var data = Base64.decode(body.toString(), Base64.URL_SAFE);
		// A 12-byte IV, the 16-byte GCM tag and at least one byte of payload.
		if (data.length < 29) throw new IOException("GoStreamEast listing truncated");
		// The layout is a 12-byte IV followed by the ciphertext with its 128-bit tag at the end.
		var cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(
				Base64.decode("REPLACE_WITH_BASE64_AES_KEY", Base64.DEFAULT), "AES"),
			new GCMParameterSpec(128, Arrays.copyOf(data, 12)));
		var plain = cipher.doFinal(data, 12, data.length - 12);
		return new JSONObject(new String(plain, StandardCharsets.UTF_8));
	}

	public static String name(JSONObject v) {
		return v == null ? "" : Text.clean(v.optString("name"));
	}

	/**
	 * layout 1 reads nested home/away/league objects and builds one player URL per match. Layouts
	 * 0 and 2 read each match's streams array. Only a missing matches array or a layout outside
	 * 0..2 throws.
	 */
	public static ArrayList parse(JSONObject listing, int layout, long now) throws IOException {
		JSONArray data = listing.optJSONArray("matches");
		if (data == null || layout < 0 || layout > 2) throw new IOException("GoStreamEast listing schema changed");
		// optString gives "" when the key is absent, so layout 1 then fails the pattern and
		// throws.
		String canonical = listing.optString("us_live_domain");
		// Constrain the player domain to hostname characters before splicing it into a URL.
		if (layout == 1 && !canonical.matches("(?i)[a-z0-9](?:[a-z0-9.-]{0,250})\\.[a-z]{2,20}")) {
			throw new IOException("GoStreamEast player domain missing");
		}
		var out = new ArrayList();
		var ids = new HashSet();
		for (var i = 0; i < data.length() && i < 500; i++) {
			var m = data.optJSONObject(i);
			if (m == null) continue;
			// Skip finished or inactive fixtures.
			if (m.optBoolean("finished") || m.optInt("active", 1) == 0) continue;
			var eventId = m.optString("id");
			// Ids are recorded before the time and stream filters, so a later duplicate never
			// replaces a first copy that was skipped.
			if (!eventId.matches("[0-9]{1,16}") || !ids.add(eventId)) continue;
			var f = new Candidate.Feed("gostreameast");
			var home = name(m.optJSONObject("home"));
			var away = name(m.optJSONObject("away"));
			var league = layout == 1 ? name(m.optJSONObject("league")) : m.optString("league");
			// Without a title, the display name is "home vs away".
			f.title = Text.clean(m.optString("title"));
			if (f.title.isEmpty() && !home.isEmpty() && !away.isEmpty()) f.title = home + " vs " + away;
			f.teamA = home.isEmpty() ? null : home;
			f.teamB = away.isEmpty() ? null : away;
			// "futbol" counts as american football only for NFL/college football leagues.
			f.category = layout == 1 ? "soccer " + league :
				(m.optString("sport").equals("football") ? "american football" : m.optString("sport").equals("futbol")
					? (league.toLowerCase(java.util.Locale.ROOT).matches(".*\\b(nfl|ncaa football|college football)\\b.*")
						? "american football" : "soccer")
					: m.optString("sport")) + " " + m.optString("sport_name") + " " + league + " " + m.optString("api_id");
			// Combat-sports leagues use the league name alone as category.
			if (layout == 1 && league.toLowerCase(java.util.Locale.ROOT).matches(".*\\b(ufc|mma|boxing|fight)\\b.*"))
				f.category = league;
			var d = layout == 1 ? m.optString("date") + "T" + m.optString("time") + ":00Z" : m.optString("starts_at");
			// parsed() returns 0 for anything it cannot read fully, and a start of 0 drops the
			// match below. 86_400_000 ms is one day and 604_800_000 ms is seven.
			f.start = d.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:Z|[+-]\\d{2}:\\d{2})") ? parsed(d) : 0L;
			// Keep only fixtures from a day ago up to a week ahead.
			if (f.title.isEmpty() || f.start == 0 || f.start < now - 86_400_000L || f.start > now + 604_800_000L) continue;
			var streams = f.streams;
			if (layout == 1) {
				if (m.optInt("has_channels") != 1) continue;
				// This single URL is added with its own empty seen set. The loop below then
				// replaces its referer with the domain root.
				add(f, "https://" + canonical + "/us/soccer.html?p=soccer&d=" + canonical + "&m=" + eventId + "&v=20260917a&ref=gostreameast.one", "", false, new HashSet());
				for (var stream : streams) stream.referer = "https://" + canonical + "/";
			} else {
				var list = m.optJSONArray("streams");
				var keys = new HashSet();
				// At most 20 streams per match. keys is shared by real_url and embed_url, so one
				// URL is never added twice to a feed.
				for (var j = 0; list != null && j < list.length() && j < 20; j++) {
					var x = list.optJSONObject(j);
					if (x == null) continue;
					if ("down".equals(x.optString("health")))
						continue;
					// embed_url is tried only when real_url is unusable. A blocked or repeated
					// real_url counts as handled and gets no fallback.
					if (!add(f, x.optString("real_url"), x.optString("language"), x.optBoolean("hd"), keys))
						add(f, x.optString("embed_url"), x.optString("language"), x.optBoolean("hd"), keys);
				}
			}
			// A match with a start in the future is never live, whatever its flags say.
			f.live = f.start <= now && (layout == 1 ? m.optInt("status", -1) == 1 && m.optBoolean("stream_open") : m.optBoolean("live"));
			// Matches left without any usable stream are dropped.
			if (!streams.isEmpty()) out.add(f);
		}
		return out;
	}

	public static boolean add(Candidate.Feed f, String raw, String lang, boolean hd, HashSet seen) {
		// Returns false only for an unusable URL; a blocked or already seen one counts as handled.
		try {
			if (raw == null || raw.isEmpty()) return false;
			var uri = new URI(raw);
			// Only plain https URLs with a host, no credentials and no fragment.
			if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
				|| uri.getUserInfo() != null || uri.getFragment() != null) return false;
			// The blocklist is checked first, so blocked URLs are never recorded in seen.
			if (Blocklist.blocked(Uri.parse(raw)) || !seen.add(raw)) return true;
			var host = uri.getHost().toLowerCase(java.util.Locale.ROOT);
			var center = CENTER_PAGE.matcher(raw);
			if (center.matches()) {
				// Channel pages are normalized to the embedcenter.st route.
				var page = "https://embedcenter.st/embed/ch" + center.group(1) + ".php";
				// Raw URLs that differ only by the two channel-page hosts normalize to the same
				// page, so only the first is kept.
				if (!seen.add(page)) return true;
				var item = new Candidate(12, "gostreameast", page);
				item.lang = Lang.of(lang);
				item.hd = hd;
				f.streams.add(item);
				return true;
			}
			var item = new Candidate(host.equals("aapmains.net") || host.endsWith(".aapmains.net") ? 8 : 7, "gostreameast", raw);
			item.referer = "https://gostreameast.one/";
			item.lang = Lang.of(lang);
			item.hd = hd;
			f.streams.add(item);
		} catch (Exception e) {
			// Any failure, including URISyntaxException, reports an unusable URL, which lets the
			// caller try its fallback.
			return false;
		}
		return true;
	}

	private static long parsed(String value) {
		// Strict UTC parse of an ISO timestamp with Z or a signed offset; 0 when invalid.
		if (!value.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:Z|[+-]\\d{2}:\\d{2})")) return 0;
		// A new formatter per call keeps SimpleDateFormat, which is not thread-safe, unshared. XXX
		// accepts Z or ±hh:mm.
		var formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		// With leniency off, out-of-range fields such as month 13 are rejected instead of rolled
		// over.
		formatter.setLenient(false);
		// The parser must consume the entire value.
		var position = new java.text.ParsePosition(0);
		var date = formatter.parse(value, position);
		if (date == null || position.getIndex() != value.length()) return 0;
		return date.getTime();
	}
}
