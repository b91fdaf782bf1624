/*
 * Turns a listed Candidate into a Playable stream address with request headers and the best
 * quality its playlist or manifest advertises. resolve first rechecks a few providers for free
 * live status, then reuses a recent result from the shared recent map when the candidate's kind
 * allows it. Otherwise it calls resolveCurrent, which chooses between a configured page rule
 * (byRule) and the per-kind readers in builtIn. Many readers end in playlist or withQuality, which
 * fetch through playlistPage and let Playable.quality fill the quality fields. Later, probe checks
 * an HLS stream through HlsProbe, and requirePlayable turns a failed check into Unplayable;
 * undeclared checked exceptions escape through rethrow.
 */
package app.dalnevia.sports;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.ViewGroup;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.container.NalUnitUtil;
import androidx.media3.exoplayer.dash.manifest.AdaptationSet;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.DashManifestParser;
import androidx.media3.exoplayer.dash.manifest.Representation;
import androidx.media3.extractor.ChunkIndexMerger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class Resolver {
	/**
	 * A resolved stream plus the request headers it must be fetched with; the ranking fields start
	 * at zero and are filled by quality, the DASH reader in builtIn or probe.
	 */
	public static final class Playable {
		public final String url;
		public final HashMap<String, String> headers;
		/**
		 * Zero means unknown; quality and the DASH reader only replace these with a variant that
		 * ranks higher by height, then frame rate, then bitrate.
		 */
		public int height, width;
		public float fps;
		public long bitrate;
		/**
		 * True when the fetched playlist has #EXT-X-STREAM-INF variants, or, for DASH, when the
		 * manifest has more than one video representation.
		 */
		public boolean master;
		// The checked playlist text and the address it was read from.
		public String playlist, playlistBase;
		/**
		 * broken is set by probe and forces score to -1000; dash marks an MPD manifest, which
		 * probe does not check.
		 */
		public boolean broken, dash;
		/**
		 * Written by probe and read elsewhere, hence volatile; probed stays false when the check
		 * did not complete, and refused marks a definite client error.
		 */
		public volatile boolean probed, refused;
		public volatile String probeFailure = "";
		// Evidence of the failed fetch behind a rejected stream check.
		public volatile FetchEvidence probeEvidence;
		// ClearKey license JSON for an encrypted DASH stream.
		public byte[] clearKeys;
		/**
		 * Creation time on the elapsed clock: resolve ages cached entries by it, and probe reuses
		 * the stored playlist text only within ten seconds of it.
		 */
		public final long at = SystemClock.elapsedRealtime();
		// Provider whose session the stream address belongs to.
		public String sessionProvider;
		/**
		 * The header map is stored as passed, so entries a caller adds to that map afterwards
		 * travel with this playable.
		 */
		public Playable(String url, HashMap<String, String> headers) {
			this.url = url; this.headers = headers;
		}
		// Picks the best variant of a master playlist: height, then frame rate, then bandwidth.
		public void quality(HttpPage page) {
			if (page.body != null) {
				playlist = page.body;
				playlistBase = url;
				// A media playlist has no STREAM-INF tags, so master stays false and the loop
				// below leaves the quality fields as they were.
				master = page.body.contains("#EXT-X-STREAM-INF");
				// Each variant is compared with the fields already held, so repeated calls can
				// only raise them; for example 1920x1080 at 30 fps beats 1280x720 at 60, and
				// between two 1080 variants at 50 fps the larger BANDWIDTH wins.
				Matcher stream = STREAM_INF.matcher(page.body);
				while (stream.find()) {
					String attributes = stream.group(1);
					Matcher dimensions = RESOLUTION.matcher(attributes);
					Matcher framesSecond = FRAME_RATE.matcher(attributes);
					Matcher averageBits = BANDWIDTH.matcher(attributes);
					boolean sized = dimensions.find();
					// A variant without RESOLUTION counts as 0x0 and can only win against a still
					// unsized current value through a higher frame rate or bitrate.
					int parsedWidth = sized ? Integer.parseInt(dimensions.group(1)) : 0;
					int parsedHeight = sized ? Integer.parseInt(dimensions.group(2)) : 0;
					float parsedFps = framesSecond.find() ? Float.parseFloat(framesSecond.group(1)) : 0;
					long parsedBitrate = averageBits.find() ? Long.parseLong(averageBits.group(1)) : 0;
					if (parsedHeight > height ||
						(parsedHeight == height && (parsedFps > fps ||
							(parsedFps == fps && parsedBitrate > bitrate)))) {
						width = parsedWidth;
						height = parsedHeight;
						fps = parsedFps;
						bitrate = parsedBitrate;
					}
				}
			}
			// Relative playlist entries are later resolved against the address the page was
			// finally read from after redirects, whether or not it had a body.
			playlistBase = page.url;
		}
		// Unchecked streams rank slightly lower, but are not treated as broken.
		public double score() {
			if (broken) return -1000;
			// Example: 1080 lines at 50 fps and 6,000,000 bit/s give 1080 * 1.15 + 60 = 1302;
			// bitrate adds at most 120 because it is capped at 12 Mbit/s, and an unknown height
			// scores a flat 650.
			double s = height == 0 ? 650 : height * (fps >= 49 ? 1.15 : 1) + Math.min(bitrate, 12000000) / 100000.0;
			// So the 1302 stream above scores 1252 until probe marks it checked.
			return probed ? s : s - 50;
		}
	}

	/** No stream could be resolved for a candidate. */
	public static class Unplayable extends Exception {
		public Unplayable(String reason) {
			super(reason);
		}
	}

	/**
	 * BANDWIDTH skips AVERAGE-BANDWIDTH through the lookbehind, so the peak value is read;
	 * MEDIA_URI pulls the quoted URI attribute from #EXT-X-MEDIA lines for crawl.
	 */
	public static final Pattern
		STREAM_INF = Pattern.compile("#EXT-X-STREAM-INF:([^\\r\\n]*)"),
		RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)"),
		FRAME_RATE = Pattern.compile("FRAME-RATE=([\\d.]+)"),
		BANDWIDTH = Pattern.compile("(?<!AVERAGE-)BANDWIDTH=(\\d+)"),
		MEDIA_URI = Pattern.compile("URI=\"([^\"]+)\"");
	// Recently resolved playables by candidate id.
	public static final ConcurrentHashMap<String, Playable> recent = new ConcurrentHashMap<>();
	// Page rule patterns, compiled once per control serial.
	public static final ConcurrentHashMap<String, Pattern> compiled = new ConcurrentHashMap<>();
	/**
	 * Starts at -1; byRule compares it with Control.serial() and clears the compiled cache
	 * whenever the two differ.
	 */
	public static volatile long compiledFor = -1;
	// Marks a rule pattern that could not be compiled.
	public static final Pattern BAD = Pattern.compile("(?!)");

	/** Resolve a candidate to a playable stream, reusing a recent result when allowed. */
	public static Playable resolve(Candidate channel, ViewGroup gate, boolean fresh) throws Unplayable, IOException, URISyntaxException, JSONException {
		// An NEC candidate is rechecked against its player before any cache is consulted, so a
		// stale or changed listing is refused even when a recent result exists.
		if ("necfrontrow".equals(channel.provider)) {
			String vcloudId = NECFrontRow.id(channel.url);
			if (vcloudId == null || !channel.url.startsWith("https://vcloud.hudl.com/broadcast/embed/")) {
				throw new IOException("Unsupported NEC player");
			}
			// A null House means the broadcast did not read as freely live; its target must still
			// name the same two schools, with the part of team A after the first '|' compared.
			SyncCore.House house = HudlPlayer.read(Long.MAX_VALUE, System.currentTimeMillis(), vcloudId, null);
			if (house == null || channel.officialTeamA == null || channel.officialTeamB == null || !NECFrontRow.sameSchools((String) house.target,
				channel.officialTeamA.substring(channel.officialTeamA.indexOf('|') + 1), channel.officialTeamB)) {
				throw new IOException("NEC broadcast is not freely live");
			}
		}
		if ("hudltv".equals(channel.provider)) {
			HudlTv.Portal portal = null;
			// The portal is chosen by exact match between its site and the candidate's referer; an
			// unknown referer ends in the IOException below.
			for (HudlTv.Portal entry : HudlTv.PORTALS) if (entry.site.equals(channel.referer)) {
				portal = entry;
				break;
			}
			Matcher embed = HudlTv.EMBED_ID.matcher(channel.url == null ? "" : channel.url);
			String incidentId = embed.find() ? embed.group(1) : null;
			if (portal == null || incidentId == null) throw new IOException("Unsupported Hudl TV broadcast");
			long checkedAt = System.currentTimeMillis();
			boolean listed = false;
			// The first incident with the same id decides: a matching feed (same address and both
			// teams) marks it listed, any other answer throws at once without looking further.
			for (JSONObject incident : HudlTv.broadcasts(portal, Long.MAX_VALUE)) {
				if (!incidentId.equals(incident.optString("id"))) continue;
				Candidate.Feed feed = HudlTv.feed(portal, incident, checkedAt);
				if (feed != null && feed.streams.get(0).url.equals(channel.url) &&
					feed.streams.get(0).officialTeamA.equals(channel.officialTeamA) &&
					feed.teamB.equals(channel.officialTeamB)) {
					listed = true;
					break;
				}
				throw new IOException("Hudl TV broadcast is not the same free live listing");
			}
			if (!listed) throw new IOException("Hudl TV broadcast is no longer listed");
			// A listed broadcast must also still read as freely live through the player at the
			// moment of the listing check.
			if (HudlPlayer.read(Long.MAX_VALUE, checkedAt, incidentId, portal.site) == null) {
				throw new IOException("Hudl TV broadcast is not freely live");
			}
			// The portal site is kept as the playback origin.
			channel.referer = portal.site;
		}
		// Checked before the cache so a feed already known to be unavailable fails fast even if a
		// recent Playable is still stored.
		if (channel.kind == 16 && DaddyLive.unavailable(channel)) {
			throw new Unplayable("DaddyLive feed is unavailable; skipping its retry cooldown");
		}
		boolean pooled;
		// Kinds 2 to 6 are always resolved again; kind 16 is cached only for addresses DaddyLive
		// supports; every other kind is cached.
		if (channel.kind >= 2 && channel.kind <= 6) pooled = false;
		else if (channel.kind == 16) pooled = DaddyLive.supports(channel.url);
		else pooled = true;
		Playable pool = pooled && !fresh ? recent.get(channel.id()) : null;
		// Reuse lasts 75 s, or 20 s for ppv; fresh only skips this read, and the new result is
		// still stored below.
		if (pool != null && SystemClock.elapsedRealtime() - pool.at < playableReuseAge(channel, 75000)) return pool;
		long started = SystemClock.uptimeMillis();
		Playable playable;
		try {
			playable = resolveCurrent(channel, gate);
		} catch (Exception e) {
			// Interruptions and a busy sniffer are not counted as provider failures; the exception
			// is rethrown either way.
			if (!(e instanceof InterruptedException || e instanceof Sniffer.Interrupted || e instanceof Sniffer.Busy)) {
				Telemetry.count("resolve.fail." + channel.provider);
			}
			throw e;
		}
		Telemetry.time(SystemClock.uptimeMillis() - started, "resolve." + channel.provider);
		long now = SystemClock.elapsedRealtime();
		// Entries older than ten minutes are dropped on each successful resolve, so the map does
		// not grow with every candidate seen.
		recent.values().removeIf(e -> now - e.at > 600000);
		if (pooled) recent.put(channel.id(), playable);
		return playable;
	}

	public static Playable resolveCurrent(Candidate channel, ViewGroup gate) throws Unplayable, IOException, URISyntaxException, JSONException {
		// Kind 3 fetches the watch API from the first answering host, checks that the listed item
		// still matches, and resolves its chosen child stream as a kind 7 candidate.
		if (channel.kind == 3) {
			String[] countView = Providers.firstPage("timstreams", "/api/watch/" +
				TimStreams.slug(channel), TimStreams.HOSTS);
			JSONObject view = new JSONObject(countView[1]);
			String origin = countView[0];
			JSONObject stream = TimStreams.checkedItem(view, channel, System.currentTimeMillis());
			// The fragment selects the child: group 1 is its index in the streams array and group
			// 2 its URL-encoded name, both checked against the fresh API answer.
			String fragment = new URI(channel.url).getRawFragment();
			Matcher selector = TimStreams.SELECTOR.matcher(fragment == null ? "" : fragment);
			if (!selector.matches()) throw new IOException("Missing TimStreams stream selector");
			JSONArray streams = stream.optJSONArray("streams");
			int index = Integer.parseInt(selector.group(1));
			JSONObject child = streams == null ? null : streams.optJSONObject(index);
			// The child must still be public, have a valid media page and carry the same cleaned
			// name, so a reordered or renamed list is refused rather than playing another stream.
			if (child == null || !TimStreams.publicItem(child) || !TimStreams.validMediaPage(child.optString("url"))
				|| !URLDecoder.decode(selector.group(2), "UTF-8").equals(Text.clean(child.optString("name")))) {
				throw new IOException("TimStreams stream changed or unavailable");
			}
			Candidate delegate = new Candidate(7, "timstreams", child.optString("url"));
			// The referer is the origin with trailing slashes stripped plus /channel/ or /watch/
			// and the slug.
			delegate.referer = origin.replaceAll("/+$", "") + (channel.channel ? "/channel/" : "/watch/") + TimStreams.slug(channel);
			delegate.label = channel.label; delegate.lang = channel.lang;
			delegate.channel = channel.channel; delegate.channelName = channel.channelName;
			// The listing address is set only while the delegate resolves and is cleared in
			// finally, even when resolution throws; the delegate is kind 7, so this branch is not
			// re-entered.
			Sniffer.LISTED.set(channel.url);
			try { return resolveCurrent(delegate, gate); } finally { Sniffer.LISTED.set(null); }
		}
		// Kinds 2, 4, 5, 6 and 16 never consult page rules; for the rest page looks up a rule by
		// host or provider.
		JSONObject rules = channel.kind == 2 || channel.kind == 4
			|| channel.kind == 5 || channel.kind == 6
			|| channel.kind == 16 ? null :
			page(channel.url, channel.provider);
		boolean first = rules != null && rules.optBoolean("first");
		// A page rule marked "first" runs before the built-in resolution.
		Playable playable = first ? byRule(channel, rules) : null;
		// A "first" rule that finds nothing ends resolution only when it is also marked
		// "required"; otherwise the built-in readers still run.
		if (first && playable == null && rules.optBoolean("required", false)) {
			throw new Unplayable("No stream found by the required page rule");
		}
		if (playable == null) {
			try {
				playable = builtIn(channel, gate, rules);
			} catch (Exception e) {
				// An interruption, or a rule that already ran first, never falls back to the rule.
				if (e instanceof InterruptedException || e instanceof Sniffer.Interrupted || rules == null || first) throw e;
				// A rule that was not run first gets one chance after a built-in failure; if it
				// also finds nothing the built-in exception is rethrown.
				playable = byRule(channel, rules);
				if (playable == null) throw e;
			}
		}
		return playable;
	}

	/** Built-in resolution for each candidate kind. */
	public static Playable builtIn(Candidate channel, ViewGroup gate, JSONObject rules) {
		// Every failure, checked or not, leaves through rethrow, so checked exceptions escape
		// although the method declares none.
		try {
			String pax = channel.url;
			switch (channel.kind) {
				case 1:
					// Kind 1 plays its address as listed; withQuality ignores a failed playlist
					// read, so this case only fails on unchecked errors.
					return withQuality(new Playable(pax, headers(channel.referer, channel.agent)));
				case 2: {
					// Any provider other than "swac" is treated as MEAC; the address must begin
					// with that provider's item prefix and the rest must match its ID pattern.
					Gideo provider = "swac".equals(channel.provider) ? Gideo.SWAC : Gideo.MEAC;
					if (!pax.startsWith(provider.item)) throw new IOException("Invalid " + provider.label + " event");
					String id = pax.substring(provider.item.length());
					if (!Gideo.ID.matcher(id).matches()) throw new IOException("Invalid " + provider.label + " event ID");
					String hostname = provider.webtv();
					JSONArray rows = provider.rows();
					// The current listing is parsed again and the event is played only if the same
					// address still lists the same two official teams.
					for (Candidate.Feed live : provider.parse(rows, System.currentTimeMillis())) {
						for (Candidate entry : live.streams) {
							if (entry.url.equals(pax) && entry.officialTeamA.equals(channel.officialTeamA) &&
								entry.officialTeamB.equals(channel.officialTeamB)) {
								channel.referer = Gideo.origin(hostname);
								// The media address is read only after the match, with the web TV
								// origin as referer and Long.MAX_VALUE passed as limit.
								String media = provider.media(rows, id, hostname, Long.MAX_VALUE);
								return withQuality(new Playable(media, headers(channel.referer, channel.agent)));
							}
						}
					}
					throw new IOException(provider.label + " event has no current free live broadcast");
				}
				case 4:
					return Http.resolve(channel);
				case 5: {
					// The video id comes from the v query parameter; without it, or when the id
					// pattern fails, the case ends in "no longer live".
					String id = Uri.parse(pax).getQueryParameter("v");
					if (id != null) {
						long checkedAt = System.currentTimeMillis();
						// The watch page is fetched with a 12 s timeout and must yield a feed that
						// sameMatch accepts for this candidate before the live stream is looked
						// up.
						Candidate.Feed listed = OfficialYouTube.ID.matcher(id).matches() ? OfficialYouTube.feed(id,
							OfficialYouTube.object(Http.page("https://www.youtube.com/watch?v=" + id, null, 12000).body),
							checkedAt) : null;
						if (OfficialYouTube.sameMatch(channel, listed)) {
							Tube.Stream stream = Tube.live(id);
							return withQuality(new Playable(stream.hls, headers(null, stream.agent)));
						}
					}
					throw new Unplayable("Official broadcast is no longer live");
				}
				case 6: {
					String id = Uri.parse(pax).getQueryParameter("v");
					if (id != null) {
						long checkedAt = System.currentTimeMillis();
						Candidate.Feed result = OfficialCombat.ID.matcher(id).matches() ? OfficialCombat.read(id, checkedAt, 12000) : null;
						// The bout must read as a single stream whose address and both official
						// sides equal the candidate's.
						boolean sameBout = channel != null && channel.kind == 6 &&
							"officialcombat".equals(channel.provider) && result != null && result.streams.size() == 1 &&
							channel.officialTeamA != null && channel.officialTeamB != null &&
							channel.url.equals(result.streams.get(0).url) &&
							channel.officialTeamA.equals(result.streams.get(0).officialTeamA) &&
							channel.officialTeamB.equals(result.streams.get(0).officialTeamB);
						if (sameBout) {
							Tube.Stream stream = Tube.live(id);
							return withQuality(new Playable(stream.hls, headers(null, stream.agent)));
						}
					}
					throw new Unplayable("Official broadcast is no longer live");
				}
				case 7: {
					// CdnLive gets first try; a null answer from it falls through to the direct
					// readers and then the sniffer.
					Playable provided = CdnLive.supports(pax) ?
						CdnLive.resolve(pax, channel.referer, channel.agent) : null;
					if (provided != null) return provided;
					// Some players are read straight from their frame, without the browser.
					Playable live24 = null;
					// Direct reading fetches the channel page; a page without the LIVE24 frame is
					// treated as a player shell whose url parameter holds the playlist itself.
					if (PublicPlayers.readsDirectly(channel)) {
						HttpPage channelPage = Http.page(pax, headers(channel.referer, channel.agent), 6000);
						Matcher frame = PublicPlayers.LIVE24_FRAME.matcher(channelPage.body);
						if (!frame.find()) {
							Matcher shell = PublicPlayers.LIVE24_PLAYER.matcher(channelPage.body);
							String encodedPlaylist = Uri.parse(pax).getQueryParameter("url");
							// The playlist is fetched with the shell's address plus "/" as referer
							// and must start with #EXTM3U.
							if (shell.find() && encodedPlaylist != null && PublicPlayers.secureAddress(encodedPlaylist.trim()) != null) {
								HashMap<String, String> playerHeaders = headers(shell.group(1) + "/", channel.agent);
								HttpPage media = Http.page(encodedPlaylist.trim(), playerHeaders, 8000);
								if (!media.body.trim().startsWith("#EXTM3U")) throw new Unplayable("No stream at its link");
								live24 = new Playable(encodedPlaylist.trim(), playerHeaders);
								live24.quality(media);
							}
						} else {
							// With a frame, the stream name is taken from the url parameter and
							// appended, encoded, to the frame's base address.
							Uri shellUrl = Uri.parse(pax);
							String encodedMedia = shellUrl.getQueryParameter("url");
							String stream = null;
							if (encodedMedia != null) {
								String media = encodedMedia.trim();
								if (media.startsWith("http://") || media.startsWith("https://")) media = Uri.parse(media).getPath();
								if (media != null) {
									// Query, fragment and trailing slashes are removed before the
									// last path segment is taken; for example /hls/chan7/?t=1
									// gives chan7, while an empty segment leaves no stream.
									media = media.split("[?#]", 2)[0].replaceAll("/+$", "");
									stream = media.substring(media.lastIndexOf('/') + 1);
									if (stream.isEmpty()) stream = null;
								}
							}
							String iframeSource = stream == null ? null :
								PublicPlayers.secureAddress(frame.group(1) + Uri.encode(stream));
							if (iframeSource != null) {
								HashMap<String, String> frameHeaders = headers(channelPage.url, channel.agent);
								HttpPage iframe = Http.page(iframeSource, frameHeaders, 8000);
								// A waiting screen counts only when both waiting texts appear and
								// no visible player does.
								if (PublicPlayers.WAITING_HEADLINE.matcher(iframe.body).find() &&
									PublicPlayers.WAITING_DETAIL.matcher(iframe.body).find() &&
									!PublicPlayers.VISIBLE_PLAYER.matcher(iframe.body).find()) {
									throw new Unplayable("Source is showing a waiting screen; no stream is available yet");
								}
								String agent = channel.agent;
								Matcher siteConfig = PublicPlayers.SITE_CONFIG.matcher(iframe.body);
								Matcher script = PublicPlayers.SECKEY_SCRIPT.matcher(iframe.body);
								ArrayList<String> domains = null;
								String category = null, payload = null;
								// Both the site configuration and the script tag must be present;
								// otherwise domains stays null and no request is posted.
								if (siteConfig.find() && script.find()) {
									HashMap<String, String> data = new HashMap<>();
									Matcher attribute = PublicPlayers.DATA.matcher(script.group());
									while (attribute.find()) {
										String name = attribute.group(1).toLowerCase(Locale.ROOT);
										// Each data attribute keeps whichever of the two value
										// groups matched, trimmed, under its lower-cased name.
										data.put(name, attribute.group(attribute.group(2) != null ? 2 : 3).trim());
									}
									JSONObject site = PublicPlayers.object(siteConfig.end(), iframe.body);
									String domain = data.get("pldm");
									// The category defaults to sports and, like the host, must
									// pass its pattern before it is placed in a request path.
									category = PublicPlayers.or(data.get("gc"), "sports");
									if (domain == null || !PublicPlayers.HOST.matcher(domain).matches()
										|| !PublicPlayers.NAME.matcher(category).matches()) {
										throw new IOException("Invalid public player host");
									}
									// The primary host comes first, then distinct valid fallback
									// hosts, up to four in total.
									domains = new ArrayList<>();
									domains.add(domain.toLowerCase(Locale.ROOT));
									for (String fallback : PublicPlayers.or(data.get("fallback-domains"), "").split(",")) {
										String extra = fallback.trim().toLowerCase(Locale.ROOT);
										if (PublicPlayers.HOST.matcher(extra).matches() && !domains.contains(extra) && domains.size() < 4) {
											domains.add(extra);
										}
									}
									String pid = data.get("pid");
									String play = data.get("play");
									if (pid == null || pid.isEmpty() || play == null || play.isEmpty()
										|| !PublicPlayers.PRINTABLE.matcher(pid).matches() || !PublicPlayers.PRINTABLE.matcher(play).matches()) {
										throw new IOException("Incomplete public player");
									}
									// The payload is a JSON object built by hand from quoted
									// values, then Base64 without line breaks; a missing csrf,
									// csrf_ip, sec_expires or sec_hash stops it through required.
									payload = Base64.encodeToString(("{\"pid\":" + PublicPlayers.quoted(pid)
										+ ",\"vimg\":" + PublicPlayers.quoted(play)
										+ ",\"player\":" + PublicPlayers.quoted(PublicPlayers.or(data.get("player"), "jw"))
										+ ",\"csrf\":" + PublicPlayers.quoted(PublicPlayers.required("csrf", site))
										+ ",\"csrf_ip\":" + PublicPlayers.quoted(PublicPlayers.required("csrf_ip", site))
										+ ",\"expires\":" + PublicPlayers.quoted(PublicPlayers.required("sec_expires", site))
										+ ",\"sec_hash\":" + PublicPlayers.quoted(PublicPlayers.required("sec_hash", site))
										+ "}").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
								}
								if (domains != null) {
									// The POST carries the frame page's origin as referer and a
									// form content type, because the payload is sent as a form
									// field.
									HashMap<String, String> postHeaders = headers(Http.origin(iframe.url), agent);
									postHeaders.put("Content-Type", "application/x-www-form-urlencoded");
									IOException failure = null;
									String endpoint = null, answer = null;
									// Each player domain is asked in turn until one returns a configuration.
									for (String domain : domains) {
										String tried = "https://" + domain + "/vimpl/" + category;
										try {
											// A reply counts only if it holds a configuration, an
											// offline notice or a DASH source; otherwise the next
											// host is tried and the last failure is kept.
											String reply = Http.post(tried, "payload=" + Uri.encode(payload), postHeaders, 8000);
											if (PublicPlayers.SECKEY_CONFIG.matcher(reply).find()
												|| PublicPlayers.SECKEY_OFFLINE.matcher(reply).find()
												|| PublicPlayers.SECKEY_DASH.matcher(reply).find()) {
												endpoint = tried;
												answer = reply;
												break;
											}
											failure = new IOException("No configuration in the public player");
										} catch (IOException e) {
											failure = e;
										}
									}
									if (answer == null) {
										throw failure == null ? new IOException("No configuration in the public player") : failure;
									}
									Matcher config = PublicPlayers.SECKEY_CONFIG.matcher(answer);
									// An HLS configuration takes precedence; a reply with neither
									// configuration nor DASH source is the offline notice.
									if (!config.find()) {
										Matcher dash = PublicPlayers.SECKEY_DASH.matcher(answer);
										if (!dash.find()) throw new Unplayable("The public player says the stream is offline");
										JSONObject player = PublicPlayers.object(dash.end(), answer);
										JSONObject source = player.optJSONObject("source");
										// secureAddress must accept the dash address, otherwise
										// there is nothing to play.
										String manifestUrl = source == null ? null : PublicPlayers.secureAddress(source.optString("dash"));
										if (manifestUrl == null) throw new Unplayable("No DASH stream in the public player");
										HashMap<String, String> dashHeaders = headers(null, agent);
										JSONObject extra = player.optJSONObject("headers");
										if (extra != null) {
											Iterator<String> names = extra.keys();
											while (names.hasNext()) {
												String name = names.next();
												String value = extra.optString(name);
												// Player-supplied headers are kept only with simple
												// names, printable single-line values up to 4000
												// characters, and never Host or Content-Length.
												if (name.matches("[A-Za-z0-9-]{1,40}")
													&& value.matches("[\\x20-\\x7e]{1,4000}")
													&& !name.equalsIgnoreCase("Host")
													&& !name.equalsIgnoreCase("Content-Length")) {
													dashHeaders.put(name, value);
												}
											}
										}
										live24 = new Playable(manifestUrl, dashHeaders);
										live24.dash = true;
										JSONObject drm = source.optJSONObject("drm");
										// An empty drm object means no encryption; a non-empty one
										// must carry between 1 and 16 ClearKey entries.
										if (drm != null && drm.length() > 0) {
											JSONArray clearkey = drm.optJSONArray("clearkey");
											if (clearkey == null || clearkey.length() == 0 || clearkey.length() > 16) {
												throw new IOException("Missing or unsupported public player keys");
											}
											byte[] license;
											try {
												JSONArray keys = new JSONArray();
												HashSet<String> ids = new HashSet<>();
												for (int i = 0; i < clearkey.length(); i++) {
													JSONObject entry = clearkey.getJSONObject(i);
													String kid = Qr.encoded(entry.optString("kid"));
													String key = Qr.encoded(entry.optString("key"));
													// Key ids must be distinct; a repeat rejects the
													// whole set rather than letting one entry replace
													// another.
													if (!ids.add(kid)) throw new IOException("Duplicate public player key");
													keys.put(new JSONObject().put("kty", "oct").put("kid", kid).put("k", key));
												}
												// The license is a ClearKey JSON Web Key set: one
												// "oct" key per entry with kid and k, marked
												// temporary.
												license = new JSONObject().put("keys", keys).put("type", "temporary").toString()
													.getBytes(StandardCharsets.UTF_8);
											} catch (JSONException e) {
												throw new IOException("Invalid public player keys");
											}
											live24.clearKeys = license;
										}
										// The manifest is parsed only to count video
										// representations and pick the best one; its base is the
										// address after redirects.
										HttpPage manifestPage = Http.page(manifestUrl, dashHeaders, 8000);
										DashManifest manifest = new DashManifestParser().parse(Uri.parse(manifestPage.url),
											new ByteArrayInputStream(manifestPage.body.getBytes(StandardCharsets.UTF_8)));
										int tracks = 0;
										for (int period = 0; period < manifest.getPeriodCount(); period++) {
											for (AdaptationSet set : manifest.getPeriod(period).adaptationSets) {
												if (set.type != C.TRACK_TYPE_VIDEO) continue;
												for (Representation representation : set.representations) {
													tracks++;
													Format format = representation.format;
													int height = format.height;
													int bitrate = format.bitrate;
													float frameRate = format.frameRate;
													// A representation is skipped unless it is taller,
													// or as tall with higher frame rate, or as tall at
													// equal rate with higher bitrate; an unknown height
													// of -1 is below the initial 0 and is always
													// skipped.
													if (height < live24.height || (height == live24.height && !(frameRate > live24.fps)
														&& (frameRate != live24.fps || bitrate <= live24.bitrate))) {
														continue;
													}
													live24.width = Math.max(0, format.width);
													live24.height = format.height;
													// Unset frame rate and bitrate come back as negative
													// values, so they are stored as 0.
													live24.fps = Math.max(0f, frameRate);
													live24.bitrate = Math.max(0, bitrate);
												}
											}
										}
										if (tracks == 0) throw new Unplayable("DASH stream has no video tracks");
										// One video representation means no choice of quality, so
										// master is set only for two or more.
										live24.master = tracks > 1;
									} else {
										JSONObject player = PublicPlayers.object(config.end(), answer);
										// Both the media and the token address must decode and
										// pass secureAddress.
										String media = PublicPlayers.secureAddress(PublicPlayers.decoded(player.opt("urlSource")));
										String tokenUrl = PublicPlayers.secureAddress(PublicPlayers.decoded(player.opt("secTokenUrl")));
										if (media == null || tokenUrl == null) throw new Unplayable("No stream in the public player");
										HashMap<String, String> playHeaders = headers(Http.origin(endpoint), agent);
										HashMap<String, String> tokenHeaders = new HashMap<>(playHeaders);
										// The token request adds a player-named accept header,
										// defaulting to Accept: application/json, only when name
										// and value pass their patterns.
										String acceptName = PublicPlayers.or(player.optString("tokenName_2"), "Accept");
										String acceptValue = PublicPlayers.or(player.optString("tokenValue_2"), "application/json");
										if (PublicPlayers.HEADER.matcher(acceptName).matches() && acceptValue != null
											&& PublicPlayers.PRINTABLE.matcher(acceptValue).matches()) {
											tokenHeaders.put(acceptName, acceptValue);
										}
										// The CSRF header name defaults to X-CSRF-Auth and is
										// added only if the decoded token is printable.
										String csrfName = PublicPlayers.or(player.optString("tokenName"), "X-CSRF-Auth");
										String csrf = PublicPlayers.decoded(player.opt("csrf_token"));
										if (PublicPlayers.HEADER.matcher(csrfName).matches()
											&& PublicPlayers.PRINTABLE.matcher(csrf).matches()) {
											tokenHeaders.put(csrfName, csrf);
										}
										// Every session parameter except host_id is required; an
										// absent edge host id is sent as an empty value.
										String sessionUrl = PublicPlayers.query(tokenUrl, "scode",
											PublicPlayers.required("sCode", player), "stream",
											PublicPlayers.required("strUnqId", player), "expires",
											PublicPlayers.required("expireTs", player), "u_id",
											PublicPlayers.required("device_id", player), "session_id",
											PublicPlayers.required("session_id", player), "host_id",
											PublicPlayers.or(PublicPlayers.text("edgeHostId", player), ""));
										JSONObject session;
										try {
											session = new JSONObject(Http.page(sessionUrl, tokenHeaders, 8000).body);
										} catch (JSONException e) {
											throw new IOException("Invalid public player session");
										}
										String device = PublicPlayers.or(PublicPlayers.text("device_id", session), "");
										// A session must report success and return a printable
										// device id, which is then added to the media address as
										// u_id.
										if (!session.optBoolean("success") || !PublicPlayers.PRINTABLE.matcher(device).matches()) {
											throw new Unplayable("The public player's session was refused");
										}
										HttpPage mediaPage = Http.page(PublicPlayers.query(media, "u_id", device), playHeaders, 10000);
										if (!mediaPage.body.trim().startsWith("#EXTM3U")) {
											throw new IOException("No playlist in the public player");
										}
										// The Playable keeps the address after redirects and the
										// headers built from the endpoint's origin.
										live24 = new Playable(mediaPage.url, playHeaders);
										live24.quality(mediaPage);
									}
								}
							}
						}
					}
					if (live24 != null) return live24;
					publicFrames:
					if (PublicPlayers.supports(pax)) {
						HttpPage page = Http.page(pax, headers(channel.referer, channel.agent), 10000);
						String agent = channel.agent;
						HashSet<String> frames = new HashSet<>();
						// At most four frames are followed; revisiting an address is a loop and
						// fails at once.
						for (int depth = 0; depth < 4; ++depth) {
							if (Thread.currentThread().isInterrupted()) throw new InterruptedException("Player lookup stopped");
							if (!frames.add(page.url)) throw new IOException("Player frame loop");
							Matcher configuredPlayer = PublicPlayers.CONFIG.matcher(page.body);
							String configured = null;
							if (configuredPlayer.find()) {
								// The configuration is parsed from at most 128 KiB after the
								// match; JSONTokener reads only the first value, so trailing
								// script is ignored.
								String fragment = page.body.substring(configuredPlayer.end(),
									Math.min(page.body.length(), configuredPlayer.end() + 0x20000));
								Object parsed = new JSONTokener(fragment).nextValue();
								if (!(parsed instanceof JSONObject)) throw new IOException("Invalid public player configuration");
								configured = PublicPlayers.secureAddress(((JSONObject) parsed).optString("src"));
								if (configured == null) throw new IOException("No playlist in the public player configuration");
							}
							if (configured != null) {
								HashMap<String, String> playlistHeaders = headers(Http.origin(page.url), agent);
								HttpPage playlist = Http.page(configured, playlistHeaders, 10000);
								if (!playlist.body.trim().startsWith("#EXTM3U")) {
									throw new IOException("No playlist in the public player");
								}
								Playable playable = new Playable(configured, playlistHeaders);
								playable.quality(playlist);
								return playable;
							}
							String api = null;
							Matcher channelId;
							if (PublicPlayers.API.matcher(page.body).find()
								&& (channelId = PublicPlayers.CHANNEL.matcher(page.body)).find()) {
								// The player API is asked for a next frame only when the page
								// shows both the API and a channel id.
								api = PublicPlayers.secureAddress(Http.resolve(page.url, "api/player.php?id=" + channelId.group(1)));
							}
							// A frame without a configuration or player API goes to the sniffer.
							if (api == null) break publicFrames;
							JSONObject answer = new JSONObject(Http.page(api, headers(page.url, agent), 8000).body);
							String next = PublicPlayers.secureAddress(answer.optString("url"));
							if (next == null) throw new IOException("No player frame in the public API");
							page = Http.page(next, headers(page.url, agent), 10000);
						}
						throw new IOException("Too many public player frames");
					}
					// The sniffer is given the view group, a tuned timeout with default 15 s and
					// bounds 5 s and 60 s, empty sets and the page rules.
					return Sniffer.sniff(gate, channel.url, channel.referer, Control.tune("snifferTimeoutMs", 15_000, 5_000, 60_000),
						Collections.emptySet(), Collections.emptySet(), rules);
				}
				case 8: {
					HttpPage page = Http.page(pax, Collections.singletonMap("Referer", channel.referer), 10000);
					String hls = null;
					// A literal source address wins; otherwise the first atob call with at least
					// 20 Base64 characters is decoded.
					Matcher key1 = SOURCE.matcher(page.body);
					if (key1.find()) hls = key1.group(1);
					else {
						Matcher b64 = ATOB.matcher(page.body);
						if (b64.find()) hls = new String(Base64.decode(b64.group(1), 0), StandardCharsets.UTF_8).trim();
					}
					// Anything not starting with http, including a failed decode, means no stream.
					if (hls == null || !hls.startsWith("http")) throw new Unplayable("No stream on the page");
					return playlist(hls, headers(Http.origin(pax), null));
				}
				case 9: {
					HttpPage page = Http.page(pax, Collections.singletonMap("Referer", channel.referer), 10000);
					Matcher fawa = FAWA.matcher(page.body);
					if (fawa.find()) {
						// The three template variables are concatenated in order to form the
						// address.
						String fromTemplate = fawa.group(1) + fawa.group(2) + fawa.group(3);
						return withQuality(new Playable(fromTemplate, headers(channel.referer, null)));
					}
					Matcher servers = FAWA_SERVERS.matcher(page.body);
					if (!servers.find()) throw new Unplayable("No stream on the page");
					Matcher each = QUOTED.matcher(servers.group(1));
					// Each quoted server in S1 is joined with S2 and S3; the first whose fetch
					// succeeds is returned, and fetch errors only move on to the next.
					while (each.find()) {
						String server = each.group(1) + servers.group(2) + servers.group(3);
						try {
							HashMap<String, String> serverHeaders = headers(channel.referer, null);
							HttpPage mine = Http.page(server, serverHeaders, 6000);
							Playable answering = new Playable(server, serverHeaders);
							answering.quality(mine);
							return answering;
						} catch (IOException t) {}
					}
					throw new Unplayable("No server answers");
				}
				case 10:
					return streamfree(channel);
				case 11: {
					int player = pax.lastIndexOf("/player/");
					// Example: an address ending in /x/player/42 yields /player/42; without
					// /player/, the scheme and host are removed and the rest is tried on each
					// mirror.
					return wideChannel(player >= 0 ? pax.substring(player) : pax.replaceFirst("^https?://[^/]+", ""));
				}
				case 12:
					return center(channel);
				case 13: {
					HashMap<String, String> map = headers(channel.referer, channel.agent);
					// These fetch headers are kept in the returned playable, so later playlist
					// requests send them too.
					map.put("Sec-Fetch-Dest", "empty");
					map.put("Sec-Fetch-Mode", "cors");
					map.put("Sec-Fetch-Site", "cross-site");
					HttpPage direct = Http.page(pax, map, 6000);
					if (!direct.body.trim().startsWith("#EXTM3U")) throw new Unplayable("No stream at its link");
					long seen = direct.modified, served = direct.date;
					// A playlist whose Last-Modified lags the response Date by more than a minute
					// is taken as not live; for example 90,000 ms apart fails, 30,000 passes, and
					// a missing header skips the check.
					if (seen > 0 && served > 0 && served - seen > 60000) throw new Unplayable("Not on the air (standing still)");
					Playable playable = new Playable(pax, map);
					playable.quality(direct);
					return playable;
				}
				case 14: {
					HttpPage page = Http.page(pax, Collections.singletonMap("Referer", channel.referer), 10000);
					Matcher frame = WEBCAST_FRAME.matcher(page.body);
					if (!frame.find()) throw new Unplayable("No player on the page");
					String player = Http.resolve(pax, frame.group(1).replace("&amp;", "&"));
					HttpPage playerPage = Http.page(player, Collections.singletonMap("Referer", pax), 10000);
					Matcher pass = WEBCAST_PASS.matcher(playerPage.body);
					if (!pass.find()) throw new Unplayable("No stream on the page");
					// The three values captured from the player page become id, ts and pt of the
					// check request, sent with the player's origin.
					String answer = Http.page(Http.resolve(player, "check_stream.php?id=" + pass.group(1) + "&ts="
						+ pass.group(2) + "&pt=" + pass.group(3)), headers(Http.origin(player), null), 8000).body;
					String hls = new JSONObject(answer).optString("url");
					if (!hls.startsWith("http")) throw new Unplayable("No stream on the page");
					HashMap<String, String> map = headers(null, null);
					HttpPage manifest = Http.page(hls, map, 8000);
					// The returned address must serve a playlist; otherwise the broadcast has not
					// started.
					if (!manifest.body.trim().startsWith("#EXTM3U")) throw new Unplayable("Not on the air yet");
					Playable playable = new Playable(manifest.url, map);
					playable.quality(manifest);
					return playable;
				}
				case 15: {
					Uri where = Uri.parse(pax);
					// Each mirror is asked for a pass in turn; the last exception is thrown, and a
					// reply without an https address leaves the earlier failure in place.
					Exception failure = new Unplayable("No pass for the stream");
					for (String mirror : Control.mirrors("futbolx", Providers.FUTBOLX)) {
						try {
							JSONObject pass = new JSONObject(Http.page(mirror + "/api/token.js?path=" + Uri.encode(where.getPath())
								+ "&sourceHost=" + Uri.encode(where.getHost()) + "&expires=900", null, 8000).body);
							// tokenRequired defaults to true; only an explicit false plays the
							// candidate's own address.
							String hls = pass.optBoolean("tokenRequired", true) ? pass.optString("url") : pax;
							if (hls.startsWith("https://")) return playlist(hls, headers(null, null));
						} catch (Exception e) {
							failure = e;
						}
					}
					throw failure;
				}
				case 16:
					return DaddyLive.resolve(channel);
				default:
					// A kind without a reader reports itself by number.
					throw new Unplayable("Not a stream yet: " + channel.kind);
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/** Resolve by a page rule: its patterns pick stream addresses out of the page. */
	public static Playable byRule(Candidate channel, JSONObject rules) {
		Object find = rules.opt("find");
		// A new control serial empties the cache so rule patterns from the previous control are
		// not reused.
		if (Control.serial() != compiledFor) {
			compiled.clear();
			compiledFor = Control.serial();
		}
		JSONArray sources = find instanceof JSONArray ? (JSONArray) find
			: find instanceof String ? new JSONArray().put(find) : new JSONArray();
		ArrayList<Pattern> patterns = new ArrayList<>();
		// At most 16 sources are read; empty ones and those over 2000 characters are skipped.
		for (int i = 0; i < sources.length() && i < 16; i++) {
			String source = sources.optString(i, "");
			if (source.isEmpty() || source.length() > 2000) continue;
			// Patterns that safePattern rejects are cached as BAD, so they are not compiled again
			// and are dropped here.
			Pattern pattern = compiled.get(source);
			if (pattern == null) {
				pattern = Text.safePattern(source);
				if (pattern == null) pattern = BAD;
				compiled.put(source, pattern);
			}
			if (pattern != BAD) patterns.add(pattern);
		}
		if (patterns.isEmpty()) return null;
		try {
			String referer = rules.optString("referer", "");
			// Rule referer and origin are used only when they look like plain http(s) addresses;
			// otherwise they count as absent.
			if (referer == null || !referer.matches("https?://[\\w.-]+(:\\d+)?(/\\S*)?")) referer = null;
			String origin = rules.optString("origin", "");
			if (origin == null || !origin.matches("https?://[\\w.-]+(:\\d+)?(/\\S*)?")) origin = null;
			// The page is requested with the rule's referer, else the candidate's own, else none.
			String pageReferer = referer != null ? referer
				: channel.referer != null && !channel.referer.isEmpty() ? channel.referer : null;
			HashMap<String, String> request = new HashMap<>();
			if (pageReferer != null) request.put("Referer", pageReferer);
			if (origin != null) request.put("Origin", origin.replaceAll("/+$", ""));
			extraHeaders(rules, request);
			String body = Http.page(channel.url, request, 10000).body;
			Set<String> referers = new LinkedHashSet<>();
			// Candidate referers for the stream: the page's origin first when the rule names none,
			// then the page referer; the linked set keeps that order and removes duplicates.
			if (referer == null) referers.add(Http.origin(channel.url));
			if (pageReferer != null) referers.add(pageReferer);
			HashSet<String> tried = new HashSet<>();
			for (Pattern pattern : patterns) {
				// A pattern that fails while matching moves on to the next one.
				try {
					Matcher matcher = pattern.matcher(body);
					// A pattern without a capture group cannot yield an address and is skipped.
					if (matcher.groupCount() < 1) continue;
					// At most four distinct addresses are tried over all patterns together.
					while (tried.size() < 4 && matcher.find()) {
						String found = matcher.group(1);
						if (found == null) continue;
						// JSON-escaped slashes and ampersands and HTML ampersands are undone
						// before the address is used.
						String address = found.trim().replace("\\/", "/").replace("\\u0026", "&").replace("&amp;", "&");
						if (rules.optBoolean("base64")) {
							try {
								address = new String(Base64.decode(address, 0), StandardCharsets.UTF_8).trim();
							} catch (IllegalArgumentException e) {
								continue;
							}
						}
						// Relative matches are resolved against the page; non-http results and
						// addresses already tried are skipped.
						address = Http.resolve(channel.url, address);
						if (!address.startsWith("http") || !tried.add(address)) continue;
						for (String from : referers) {
							HashMap<String, String> attempt = headers(from, channel.agent);
							// Each referer is tried with the rule's origin if set, otherwise that
							// referer's own origin.
							attempt.put("Origin", origin != null ? origin.replaceAll("/+$", "") : Http.origin(from).replaceAll("/+$", ""));
							extraHeaders(rules, attempt);
							try {
								Playable playable = playlist(address, attempt);
								Telemetry.count("resolve.page." + channel.provider);
								return playable;
							} catch (Exception e) {}
						}
					}
				} catch (RuntimeException | StackOverflowError e) {}
			}
		} catch (Exception e) {}
		// A rule that finds nothing playable returns null instead of throwing, so resolveCurrent
		// decides what to raise.
		return null;
	}

	/** Follow a public player's frames to its stream. */
	public static Playable center(Candidate channel) {
		try {
			// Up to four frames are followed from the candidate's page, each visited address at
			// most once.
			HttpPage page = Http.page(channel.url, null, 10000);
			HashSet<String> frames = new HashSet<>();
			for (int depth = 0; depth < 4; depth++) {
				if (Thread.currentThread().isInterrupted()) throw new InterruptedException("Player lookup stopped");
				if (!frames.add(page.url)) throw new Unplayable("Player frame loop");
				Uri where = Uri.parse(page.url);
				// One known player address is handled by reading its embedded configuration
				// instead of following frames.
				if ("embedcenter.st".equalsIgnoreCase(where.getHost()) && "/embed/hls_co.php".equals(where.getPath())) {
					String hls;
					try {
						URI address = new URI(page.url);
						// The address must be plain https on the default port, with no user info
						// or fragment, and the exact host and path.
						if (!"https".equalsIgnoreCase(address.getScheme())
							|| !"embedcenter.st".equalsIgnoreCase(address.getHost())
							|| !"/embed/hls_co.php".equals(address.getPath()) || address.getUserInfo() != null
							|| address.getFragment() != null || address.getPort() != -1 && address.getPort() != 443) {
							throw new IOException("Unsupported public CDN player");
						}
						// Pages over 512 KiB are refused before matching.
						if (page.body == null || page.body.length() > 524288) {
							throw new IOException("Invalid public CDN configuration");
						}
						Matcher config = PublicEmbedPlaylist.CONFIG.matcher(page.body);
						if (!config.find()) throw new IOException("No public CDN configuration");
						hls = PublicEmbedPlaylist.secure((String) new JSONTokener(config.group(1)).nextValue());
						// A second configuration makes the page ambiguous and is refused rather
						// than choosing one.
						if (config.find()) throw new IOException("Ambiguous public CDN configuration");
						// Registering the playlist makes playlistPage fetch it uncached and lets
						// PublicEmbedPlaylist rewrite it; the map is locked while pruning,
						// evicting and adding.
						synchronized (PublicEmbedPlaylist.registered) {
							long now = System.currentTimeMillis();
							PublicEmbedPlaylist.prune(now);
							if (!PublicEmbedPlaylist.registered.containsKey(hls)) {
								// Drop the oldest registrations to keep at most 32.
								while (PublicEmbedPlaylist.registered.size() >= 32) {
									PublicEmbedPlaylist.registered.remove(PublicEmbedPlaylist.registered.keySet().iterator().next());
								}
							}
							PublicEmbedPlaylist.registered.put(hls, now);
						}
						PublicEmbedPlaylist.any = true;
					} catch (IOException e) {
						throw e;
					} catch (Exception e) {
						throw new IOException("Invalid public CDN configuration");
					}
					// Any failure above other than IOException is reported as an invalid
					// configuration.
					return playlist(hls, headers(Http.origin(page.url), channel.agent));
				}
				Matcher streamUrl = CENTER_URL.matcher(page.body);
				// An hls.php page with a stream address plays it directly, with the candidate's
				// origin as referer.
				if (page.url.contains("/embed/hls.php?stream=") && streamUrl.find()) {
					return playlist(streamUrl.group(1).replace("\\u0026", "&").replace("\\/", "/"),
						headers(Http.origin(channel.url), channel.agent));
				}
				Matcher frame = CENTER_PLAYER.matcher(page.body);
				if (!frame.find()) throw new Unplayable("Unsupported public player format");
				String next = Http.resolve(page.url, frame.group(1));
				// Only https frames are followed.
				if (!next.startsWith("https://")) throw new Unplayable("Invalid player frame");
				page = Http.page(next, headers(Http.origin(page.url), channel.agent), 10000);
			}
			throw new Unplayable("Too many player frames");
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/** Record a master playlist's variant and alternate media playlists by path, up to two
	 * levels deep. Visited paths stop loops. */
	public static void crawl(String resolved, HashMap<String, String> headers, HashMap<String, String> attributed,
		int depth, String body, String base) {
		// Entries are keyed by path, so the same playlist with different query strings is recorded
		// once.
		String path = Uri.parse(resolved).getPath();
		if (path == null || attributed.containsKey(path)) return;
		attributed.put(path, resolved);
		// The root is depth 0 and children depth 1; depth 2 entries are recorded but never fetched
		// or expanded.
		if (depth >= 2) return;
		// When no body is given, or no base, relative entries resolve against the address itself.
		if (body == null || base == null) base = resolved;
		if (body == null) {
			HttpPage child;
			try {
				child = playlistPage(resolved, headers, 6000);
			} catch (Exception kept) {
				// A failed fetch is retried with only the User-Agent header.
				Map<String, String> publicHeaders = Collections.singletonMap(
					"User-Agent", headers.get("User-Agent"));
				try {
					child = playlistPage(resolved, publicHeaders, 6000);
				} catch (Exception failed) {
					// Do not hold a slot for an address that never served a playlist.
					attributed.remove(path);
					return;
				}
			}
			body = child.body;
			base = child.url;
		}
		// Only master playlists are expanded.
		if (!body.contains("#EXT-X-STREAM-INF") &&
			!body.contains("#EXT-X-MEDIA:")) return;
		// Every non-tag line is a variant or rendition address, and #EXT-X-MEDIA tags add their
		// URI attribute; other tags are ignored.
		for (String raw : body.split("\\r?\\n")) {
			String line = raw.trim(), name = line.isEmpty() || line.startsWith("#") ?
				null : line;
			if (name == null) {
				if (line.startsWith("#EXT-X-MEDIA:")) {
					Matcher uri = MEDIA_URI.matcher(line);
					name = uri.find() ? uri.group(1) : null;
				}
			}
			// Each child resolves against the base of the playlist it was listed in and is crawled
			// with the original headers.
			if (name != null) crawl(Http.resolve(base, name), headers, attributed, depth + 1, null, null);
		}
	}

	/** Add a page rule's extra request headers: plain names and single-line values only. */
	public static void extraHeaders(JSONObject rules, HashMap<String, String> request) {
		JSONObject extra = rules.optJSONObject("headers");
		if (extra == null) return;
		Iterator<String> names = extra.keys();
		while (names.hasNext()) {
			String name = names.next();
			Object value = extra.opt(name);
			// Header names must be 1 to 40 letters, digits or hyphens, and only string values
			// count.
			if (name.matches("[A-Za-z0-9-]{1,40}") && value instanceof String) {
				String text = (String) value;
				// A value with a line break is dropped, so it cannot turn into another header
				// line; values over 2000 characters are dropped too.
				if (text.length() <= 2000 && !text.matches("(?s).*[\\r\\n].*")) request.put(name, text);
			}
		}
	}

	public static void forget(Candidate candidate) {
		// Removing the cached entry makes the next resolve of this candidate fetch again even
		// without fresh.
		recent.remove(candidate.id());
	}

	/** Request headers for a referer and user agent; the origin follows the referer. */
	public static HashMap<String, String> headers(String referer, String agent) {
		// Each call returns a new map, so callers may add headers without touching other requests.
		HashMap<String, String> map = new HashMap<>();
		if (referer != null && !referer.isEmpty()) {
			map.put("Referer", referer);
			// Origin is the referer's origin without trailing slashes.
			map.put("Origin", Http.origin(referer).replaceAll("/+$", ""));
		}
		map.put("User-Agent", agent == null ? Http.userAgent : agent);
		return map;
	}

	public static boolean needsPage(Candidate candidate) {
		// Kind 16 is false and kind 3 true; every other kind except 7 is false.
		if (candidate.kind == 16) return false;
		if (candidate.kind == 3) return true;
		if (candidate.kind != 7) return false;
		String url = candidate.url;
		// Kind 7 addresses handled by the public player, direct reader or CdnLive paths are false.
		if (PublicPlayers.supports(url) || PublicPlayers.readsDirectly(candidate) || CdnLive.supports(url)) return false;
		JSONObject rules = page(url, candidate.provider);
		// Any other kind 7 is true unless a page rule marked "first" applies.
		return rules == null || !rules.optBoolean("first");
	}

	/** The page rule for an address: by host or any parent domain, else by provider. */
	public static JSONObject page(String url, String provider) {
		// An empty pages section gives null, even for the provider lookup.
		JSONObject pages = Control.section("pages");
		if (pages.length() == 0) return null;
		String host = url == null ? null : Uri.parse(url).getHost();
		// The host and each parent domain are tried in order; for a.b.c that is a.b.c, then b.c,
		// and the bare last label is never tried.
		for (String domain = host == null ? "" : host.toLowerCase(Locale.ROOT); domain.contains(".");
			domain = domain.substring(domain.indexOf('.') + 1)) {
			JSONObject rules = pages.optJSONObject(domain);
			if (rules != null) return rules;
		}
		// Only without a domain match is the provider name used as the key.
		return provider != null ? pages.optJSONObject(provider) : null;
	}

	/** How long a resolved playable may be reused; ppv links are reused for at most 20 s. */
	public static long playableReuseAge(Candidate candidate, long configured) {
		// Example: a configured 75,000 ms becomes 20,000 for ppv and stays 75,000 for any other
		// provider.
		return "ppv".equals(candidate.provider) ? Math.min(configured, 20_000) : configured;
	}

	/** Fetch a playlist and observe its quality; throws Unplayable when nothing plays. */
	public static Playable playlist(String url, HashMap<String, String> headers) throws Unplayable, IOException {
		// Six-second timeout; the body must start with #EXTM3U after trimming whitespace.
		HttpPage manifest = playlistPage(url, headers, 6000);
		if (!manifest.body.trim().startsWith("#EXTM3U")) throw new Unplayable("No stream at its link");
		// The Playable keeps the requested address; quality records the address after redirects as
		// playlistBase.
		Playable playable = new Playable(url, headers);
		playable.quality(manifest);
		return playable;
	}

	/** Fetch a playlist. Registered public CDN playlists are fetched uncached and may be
	 * rewritten before use. */
	public static HttpPage playlistPage(String url, Map<String, String> headers, int timeout) throws IOException {
		// DaddySession.find runs before every playlist fetch, here and in probe.
		DaddySession.find(url);
		Map<String, String> request = headers;
		// Registered playlists get a copy of the headers with no-cache directives, so the caller's
		// map is not changed.
		if (PublicEmbedPlaylist.registered(url)) {
			request = headers == null ? new HashMap<>() : new HashMap<>(headers);
			request.put("Cache-Control", "no-cache, no-store");
			request.put("Pragma", "no-cache");
		}
		HttpPage page;
		try {
			page = Http.page(url, request, timeout);
		} catch (IOException stage) {
			// The failure is staged with the address before it is rethrown.
			FetchEvidence.stage(stage, url, 1);
			throw stage;
		}
		// Server time of the response, corrected by its cache age.
		long streamBase = page.date > 0 ? page.date + page.ageSeconds * 1000L : 0;
		ChunkIndexMerger pts = new ChunkIndexMerger(1);
		String transformed = PublicEmbedPlaylist.transform(url, page.body, page.url, streamBase, pts);
		// transform hands back the same string when it changes nothing, so a new page is built
		// only for a rewritten body.
		if (transformed != page.body) {
			page = new HttpPage(transformed, page.url, page.modified, page.date,
				page.ageSeconds, page.permanentSameOriginRedirect);
		}
		return page;
	}

	/** Check a resolved HLS stream once, recording why it is broken or refused. */
	public static void probe(Playable playable, boolean thorough) {
		// Each Playable is checked at most once while it stays marked probed; until then a new
		// call checks again.
		if (playable.probed) return;
		// DASH is not checked here: the failure text is set and probed stays false.
		if (playable.dash) {
			playable.probeFailure = "DASH requires a playback check";
			return;
		}
		// Results from any earlier attempt are cleared before checking.
		playable.probeFailure = "";
		playable.probeEvidence = null;
		playable.refused = false;
		try {
			// A playlist read in the last ten seconds is checked again without refetching.
			boolean recentBody = playable.playlist != null && SystemClock.elapsedRealtime() - playable.at < 10000L;
			String body = recentBody ? playable.playlist : null;
			// The stored text is released, so it is reused at most once.
			playable.playlist = null;
			String base = recentBody && playable.playlistBase != null ? playable.playlistBase : playable.url;
			DaddySession.find(playable.url);
			// The check can be stopped by interrupting the thread and is told whether the playlist
			// is a registered public one.
			HlsProbe.Result result = HlsProbe.check(base, playable.headers, body,
				() -> Thread.currentThread().isInterrupted(), PublicEmbedPlaylist.registered(playable.url), thorough);
			playable.broken = result.broken;
			playable.refused = result.refused;
			playable.probeFailure = result.reason;
			// The height from a video sample is used only when the playlist gave none.
			if (result.video != null && playable.height == 0) playable.height = tsHeight(result.video);
			// probed follows whether the check completed.
			playable.probed = result.checked;
		} catch (Exception e) {
			// An interruption is caught here, so the flag is set again for the caller.
			if (e instanceof InterruptedException) Thread.currentThread().interrupt();
			// Only a definite client error counts as a refusal; server errors, timeouts and rate limits do not.
			int code = e instanceof HttpFailure ? ((HttpFailure) e).code : 0;
			playable.refused = e instanceof HttpFailure && code < 500 && code != 408 && code != 429;
			playable.probeEvidence = FetchEvidence.staged(e);
			playable.probeFailure = e.getClass().getSimpleName() + ": "
				+ (e.getMessage() == null ? "Stream check failed" : e.getMessage());
			// The failure text is kept to 240 characters.
			if (playable.probeFailure.length() > 240) playable.probeFailure = playable.probeFailure.substring(0, 240);
		}
	}

	public static void requirePlayable(Playable playable) {
		try {
			if (!playable.broken && !playable.refused) return;
			// Broken takes precedence and reports damaged video; otherwise the probe's own reason
			// is used.
			Unplayable failure = new Unplayable(playable.broken ? "damaged video" : playable.probeFailure);
			// The fetch evidence travels as a suppressed exception so callers can still read it.
			if (playable.probeEvidence != null) failure.addSuppressed(playable.probeEvidence);
			throw failure;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/** Resolve a hosted player page to its HLS playlist through its stream key. */
	public static Playable streamfree(Candidate who) throws Unplayable, IOException {
		// The page must show a stream key and a quality setting; a page that also says IS_LIVE =
		// false is not on the air.
		String origin = Http.origin(who.url), url = who.url;
		HttpPage hosted = Http.page(url, null, 10000);
		Uri local = Uri.parse(url); String channel = local.getLastPathSegment();
		Matcher key = SF_KEY.matcher(hosted.body), quality = SF_QUALITY.matcher(hosted.body);
		if (channel == null || !key.find() || !quality.find()) throw new Unplayable("No stream on the page");
		if (SF_OFF_AIR.matcher(hosted.body).find()) throw new Unplayable("Not on the air yet");
		String server = "origin", played = null;
		try {
			// The stream key service names the serving route or an external address; any failure
			// here leaves the origin route.
			JSONObject info = new JSONObject(Http.page(origin + "get-stream-key/" +
				Uri.encode(key.group(1)), null, 6000).body);
			server = info.optString("server_name", "origin");
			played = info.optBoolean("is_external") ?
				info.optString("external_url", null) : null;
		} catch (Exception fallback) {}
		// An external address is used only if it starts with http; otherwise the address is built
		// from the channel name.
		if (played == null || !played.startsWith("http")) {
			// Routes: origin gives live/, externalcdn gives live-externalcdn/, any other server
			// name gives live-cdn/.
			String route = server.equals("origin") ? "live/" : server.equals("externalcdn") ?
				"live-externalcdn/" : "live-cdn/";
			played = origin + route + Uri.encode(channel) + "/index.m3u8";
			String serialized = quality.group(1);
			StringBuilder query = new StringBuilder();
			try {
				JSONObject params = null;
				// Query parameters come from the first JSON object in the page keyed by the
				// channel name, else by the quality value; none found means no query.
				for (String token : new String[] { channel, serialized }) {
					Matcher forToken = Pattern.compile("\"" + Pattern.quote(token) +
						"\"\\s*:\\s*(\\{[^{}]*\\})").matcher(hosted.body);
					if (forToken.find()) { params = new JSONObject(forToken.group(1)); break; }
				}
				if (params == null) params = new JSONObject();
				Iterator<String> names = params.keys();
				while (names.hasNext()) {
					String name = names.next();
					// Each key becomes a parameter; the first is joined with ?, the rest with &,
					// values URL-encoded.
					query.append(query.length() == 0 ? '?' : '&').append(name)
						.append('=').append(Uri.encode(params.optString(name)));
				}
			} catch (Exception fallback) {}
			played += query.toString();
		}
		// The playlist is requested with the page's origin as referer and must start with #EXTM3U.
		HashMap<String, String> playHeaders = headers(origin, null);
		HttpPage stream = Http.page(played, playHeaders, 6000);
		if (!stream.body.trim().startsWith("#EXTM3U")) throw new Unplayable("No stream on the page");
		Playable playable = new Playable(played, playHeaders);
		playable.quality(stream);
		return playable;
	}

	/** Height of the first H.264 or H.265 SPS in the video of an MPEG-TS sample, or 0. */
	public static int tsHeight(byte[] ts) {
		// Scanning starts at the first sync position HlsProbe.tsStart finds; none found gives 0.
		int packet = HlsProbe.tsStart(ts);
		if (packet < 0) return 0;
		// Collect the payload of the first video PES stream.
		ByteArrayOutputStream video = new ByteArrayOutputStream();
		int videoPid = -1;
		while (true) {
			int end = packet + 188;
			// Stops at the end of the data, after 64 KiB of video payload, or at a packet without
			// the 0x47 sync byte.
			if (end > ts.length || video.size() >= 65536 || ts[packet] != 0x47) break;
			byte flags = ts[packet + 1];
			// The packet id is the low 5 bits of byte 1 and all of byte 2.
			int pid = (flags & 0x1f) << 8 | ts[packet + 2] & 0xff;
			// Adaptation field control: 1 is payload only, 3 an adaptation field then payload; 0
			// and 2 carry no payload and are skipped.
			int adaptation = ts[packet + 3] >> 4 & 3;
			pes:
			if (adaptation != 0 && adaptation != 2 && (videoPid < 0 || pid == videoPid)) {
				packet += 4;
				// With an adaptation field, its length byte plus one is skipped to reach the
				// payload.
				int payload = packet + (adaptation == 3 ? (ts[packet] & 0xff) + 1 : 0);
				// A packet starting a PES unit must begin with 00 00 01 and a video stream id from
				// 0xE0 to 0xEF; any other is skipped and does not pick the stream.
				if ((flags & 0x40) != 0) {
					if (payload + 9 > end || ts[payload] != 0 || ts[payload + 1] != 0 || ts[payload + 2] != 1
						|| (ts[payload + 3] & 0xf0) != 0xe0) {
						break pes;
					}
					// The PES header is 9 fixed bytes plus the length at byte 8, so the payload
					// starts there; this packet id becomes the video stream.
					payload += (ts[payload + 8] & 0xff) + 9;
					videoPid = pid;
				}
				// Continuation packets before any video start are ignored.
				if (videoPid >= 0 && payload < end) video.write(ts, payload, end - payload);
			}
			packet = end;
		}
		byte[] es = video.toByteArray();
		// Each 00 00 01 start code begins a NAL unit, which ends at the next 00 00 00 or 00 00 01.
		for (int start = 0; start + 5 < es.length; start++) {
			if (es[start] == 0 && es[start + 1] == 0 && es[start + 2] == 1) {
				int nal = start + 3;
				int limit = es.length;
				for (int scan = nal; scan + 2 < es.length; scan++) {
					if (es[scan] == 0 && es[scan + 1] == 0 && (es[scan + 2] == 1 || es[scan + 2] == 0)) {
						limit = scan;
						break;
					}
				}
				try {
					byte type = es[nal];
					// H.264 SPS header bytes; the first found decides the height.
					if (type == 0x67 || type == 0x27 || type == 0x47) {
						return NalUnitUtil.parseSpsNalUnit(es, nal, limit).height;
					}
					// An H.265 SPS has header 0x42 0x01.
					if (type == 0x42 && es[start + 4] == 1) {
						return NalUnitUtil.parseH265SpsNalUnit(es, nal, limit, null).height;
					}
				} catch (RuntimeException e) {
					return 0;
				}
			}
		}
		return 0;
	}

	/** Try each wide mirror for the channel's player page. */
	public static Playable wideChannel(String article) throws Unplayable, IOException {
		try {
			Exception fallback = new Unplayable("No address");
			// Mirrors are tried in order; the last failure is thrown if none plays.
			for (String address : Control.mirrors("wide", Providers.WIDE)) {
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException("Channel lookup stopped");
				}
				try {
					// Each mirror's own address, with one trailing slash, is the default referer
					// passed to Control.referer.
					return widePlayer(Http.page(address + article, null, 10000).body,
						Control.referer("wide", address.replaceAll("/+$", "") + "/"));
				} catch (Exception retry) {
					// An interruption stops the search and sets the flag again.
					if (retry instanceof InterruptedException) {
						Thread.currentThread().interrupt();
						throw retry;
					}
					// Only IOException and Unplayable move on to the next mirror; any other
					// failure is thrown at once.
					if (!(retry instanceof IOException) && !(retry instanceof Unplayable)) throw retry;
					fallback = retry;
					if (Thread.currentThread().isInterrupted()) throw retry;
				}
			}
			throw fallback;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/** Play the stream address written into a wide player page. */
	public static Playable widePlayer(String page, String playerPage) throws Unplayable, IOException {
		Matcher stream = WIDE_URL.matcher(page);
		if (!stream.find()) throw new Unplayable("Channel not on the air");
		// The JSON-escaped slashes are undone; the page referer is sent with the playlist request.
		Playable playable = playlist(stream.group(1).replace("\\/", "/"), headers(playerPage, null));
		// Marks that this stream address belongs to a session of the wide provider.
		playable.sessionProvider = "wide";
		return playable;
	}

	/** Read the quality of a playable's playlist when possible; failures are ignored. */
	public static Playable withQuality(Playable playable) {
		try {
			// A five-second playlist read; any failure leaves the quality fields at zero.
			playable.quality(playlistPage(playable.url, playable.headers, 5000));
		} catch (Exception e) {}
		return playable;
	}

	/**
	 * FAWA captures three quoted parts of one address, and FAWA_SERVERS a list of quoted servers
	 * with the shared path and suffix.
	 */
	public static final Pattern SOURCE = Pattern.compile("source\\s*[=:]\\s*[\"'](https?://[^\"']+)[\"']"),
		ATOB = Pattern.compile("atob\\(\\s*['\"]([A-Za-z0-9+/=]{20,})['\"]\\s*\\)"),
		FAWA = Pattern.compile("var\\s+d1\\s*=\\s*\"([^\"]+)\";\\s*var\\s+d2\\s*=\\s*\"([^\"]+)\";\\s*var\\s+d3\\s*=\\s*\"([^\"]+)\""),
		FAWA_SERVERS = Pattern.compile("var\\s+S1\\s*=\\s*\\[([^\\]]+)\\];\\s*var\\s+S2\\s*=\\s*\"([^\"]+)\";\\s*var\\s+S3\\s*=\\s*\"([^\"]+)\""),
		QUOTED = Pattern.compile("\"([^\"]+)\""),
		SF_KEY = Pattern.compile("get-stream-key/([^'\"]+)['\"]"),
		SF_QUALITY = Pattern.compile("QUALITY\\s*=\\s*'([^']+)'"),
		SF_OFF_AIR = Pattern.compile("\\bIS_LIVE\\s*=\\s*false\\b"),
		WIDE_URL = Pattern.compile("streamUrl\\s*:\\s*\"(https?:[^\"]+)\"");
	/**
	 * Player frames may be protocol-relative and are resolved against the page.
	 */
	public static final Pattern CENTER_PLAYER = Pattern.compile("<iframe[^>]*\\ssrc=\"((?:https?:)?//[^\"]+)\""),
		CENTER_URL = Pattern.compile("streamUrl\\s*=\\s*\"(https?:[^\"]+)\"");
	/**
	 * WEBCAST_PASS captures a number, a quoted number and a quoted hex string from an array
	 * assignment.
	 */
	public static final Pattern WEBCAST_FRAME = Pattern.compile(
		"<iframe[^>]*name=[\"']srcFrame[\"'][^>]*\\ssrc=['\"]([^'\"]+)['\"]"),
		WEBCAST_PASS = Pattern.compile(
			"=\\s*\\[\\s*(\\d+)\\s*,\\s*'(\\d+)'\\s*,\\s*'([0-9a-f]+)'\\s*\\]");

	// Rethrows any exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the original exception propagates unchanged; callers
		// write throw rethrow(x) so the compiler sees a throw, and no value is ever returned.
		throw (T) thrown;
	}
}
