package app.dalnevia.sports;

import android.os.SystemClock;
import android.media.MediaCodec;
import android.net.Uri;
import java.io.EOFException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.SSLException;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import androidx.media3.common.Format;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.ViewGroup;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.HttpDataSource$InvalidResponseCodeException;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker$PlaylistStuckException;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Future;
import org.json.JSONObject;
import android.content.Context;
import android.os.Looper;
import androidx.core.os.BuildCompat;
import androidx.media3.common.AdOverlayInfo;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.ExoPlayerImpl$ComponentListener;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioSink$AudioTrackConfig;
import androidx.media3.exoplayer.audio.AudioTrackAudioOutputProvider;
import androidx.media3.exoplayer.audio.AudioTrackAudioOutputProvider$Builder;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink$Builder;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.metadata.MetadataRenderer;
import androidx.media3.exoplayer.text.TextRenderer;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer$Builder;
import androidx.media3.exoplayer.video.spherical.CameraMotionRenderer;

public final class GamePlayer {

    /** Background work of every player: resolves, list loads, warm-ups and searches. */
    public static final ExecutorService bg = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "DalneviaPlayer");
        thread.setDaemon(true);
        return thread;
    });
    /** A game whose list is empty waits this long before its start rather than searching. */
    public static final long WAIT_MS = 30 * 60_000L;
    public static final int[] RUNGS = {1080, 720, 540, 480, 360};

    public final Handler main = new Handler(Looper.getMainLooper());
    public final Context context;
    public ViewGroup root;
    public Ui ui;
    public boolean quiet;
    public final String gameId;
    public String pickedId, viewerPick;
    public final boolean audition;
    public final long cushionMs;
    public Catalog.Entry entry;
    public List<Candidate> list = new ArrayList<>();
    public Candidate current;
    /** The current candidate when its resolve is already running as a warm-up; its result starts it. */
    public Candidate awaiting;
    public Resolver.Playable playing;
    public ExoPlayerImpl player;
    public CleanSource.Factory network;
    public BreakWatch breaks;
    public String alt, said, altSay;
    public boolean covering, ended, destroyed, firstFrame, pictured, idle, switched, toldStranded,
            waitingForDecoder, playbackRequested, retriedEdge, retriedSame, handingOff;
    public int attempt, maxHeight, stepped, decoderWidth, decoderHeight, decoderAlternativeTries,
            shortageOthers = -1, handOffMisses, pageMisses, playedSec, watchSec, stallsSince, rounds;
    public float decoderFps;
    public long attemptAt, openedAt, frameAt, refreshedAt, matchedAt, unmatchable = -1, missingSince,
            waitingForListingsAt, sessionAt;
    public String decoder, decodeProvider, decodeSignature, decodeStream;
    public Format lastVideoFormat;
    public final Set<String> decodeSkipped = new HashSet<>(), failedHere = new HashSet<>(), warming = new HashSet<>();
    public final HashMap<String, Resolver.Playable> warm = new HashMap<>();
    public final ArrayList<Future<?>> finding = new ArrayList<>();
    public final ArrayList<Long> reclaimed = new ArrayList<>(), reopened = new ArrayList<>();
    public final PlaybackIdentity identity;
    public final PauseEpisode pause = new PauseEpisode();
    public final Poller poller = new Poller(this);
    /** Registered in Control.listeners: a new control file restarts loading on the main thread. */
    public final GamePlayer$$ExternalSyntheticLambda1 onControl = new GamePlayer$$ExternalSyntheticLambda1(this, 0);
    /** Once a second while playing: stalls, slow starts, break cover, pauses, session hand-off. */
    public final Runnable tick = this::tick;

    /**
     * cushionMs is how far behind the live edge still counts as live; heightCap caps the picture
     * (0 or less: no cap); audible false mutes the player.
     */
    public GamePlayer(Context context, ViewGroup root, String gameId, String pick, boolean audition,
            long cushionMs, int heightCap, boolean audible, Ui ui) {
        this.context = context;
        this.root = root;
        this.gameId = gameId;
        this.pickedId = pick;
        this.viewerPick = pick;
        this.audition = audition;
        this.cushionMs = cushionMs;
        this.maxHeight = Math.max(0, heightCap);
        this.ui = ui;
        this.identity = new PlaybackIdentity(gameId);
        this.entry = Catalog.find(gameId);
        this.player = new ExoPlayer.Builder(context, new RendererFactory(context)).build();
        player.addListener(new PlayerListener(this));
        player.addAnalyticsListener(new DecoderListener(this));
        player.setVolume(audible ? 1f : 0f);
    }

    // ---- start, load, play

    public final void start() {
        openedAt = SystemClock.uptimeMillis();
        Control.listeners.add(onControl);
        main.postDelayed(poller, 30000);
        main.postDelayed(tick, 1000);
        say("Finding the best stream…");
        load(true);
    }

    public final void load(boolean fresh) {
        behind(new GamePlayer$$ExternalSyntheticLambda2(this, fresh, attempt));
    }

    public final void behind(Runnable work) {
        if (!destroyed) bg.execute(work);
    }

    /** Plays the first usable automatic choice, or the viewer's pick when one is pending. */
    public final void next(boolean fresh) {
        if (destroyed || ended) return;
        Candidate choice = null;
        if (pickedId != null) {
            for (Candidate c : list) if (c.id().equals(pickedId)) choice = c;
            pickedId = null;
            if (choice != null) alt = choice.alt();
        }
        ArrayList<Candidate> options = automaticChoices();
        // Healthy ones first; then anything not failed here.
        for (int pass = 0; pass < 2 && choice == null; pass++) {
            for (Candidate c : options) {
                if (fits(c) && !failedHere.contains(c.id())
                        && (pass == 1 || !Verifier.dead(c) && !Health.recentlyFailed(c))) {
                    choice = c;
                    break;
                }
            }
        }
        if (choice == null && alt != null && !list.isEmpty()) {
            // The chosen broadcast has nothing left: back to the standard one.
            alt = null;
            altSay = "Back to the standard broadcast";
            ui.note(altSay);
            next(fresh);
            return;
        }
        if (choice == null) {
            idle = true;
            player.stop();
            current = null;
            playing = null;
            failedHere.clear();
            ui.changed();
            say(list.isEmpty() ? "No streams for this game yet. Checking again in a moment."
                    : "None of the streams is working right now. Trying again in a moment.");
            main.postDelayed(new GamePlayer$$ExternalSyntheticLambda9(this, attempt, 0),
                    Control.tune("retryMs", 20000, 5000, 300000));
            return;
        }
        play(choice, fresh);
    }

    /** Makes c current with a new attempt number; per-attempt state starts over. */
    public final void begin(Candidate c) {
        if (c != current) retriedSame = false;
        current = c;
        awaiting = null;
        playing = null;
        attempt++;
        attemptAt = SystemClock.uptimeMillis();
        identity.attempts++;
        firstFrame = false;
        retriedEdge = false;
        waitingForDecoder = false;
        handingOff = false;
        handOffMisses = 0;
        rounds = 0;
        idle = false;
        Recent.note("stream", c.provider + (c.label.isEmpty() ? "" : " " + c.label));
    }

    public final void play(Candidate c, boolean fresh) {
        if (destroyed || ended) return;
        begin(c);
        ui.changed();
        Resolver.Playable ready = fresh ? null : warm.remove(c.id());
        if (ready != null && SystemClock.elapsedRealtime() - ready.at < Resolver.playableReuseAge(c, 240000)) {
            start(ready);
            return;
        }
        say(switched ? "Trying the next stream…" : "Finding the best stream…");
        if (!fresh && warming.contains(c.id())) {
            // Its warm-up is already resolving it; awaited() takes the answer.
            awaiting = c;
            return;
        }
        behind(new GamePlayer$$ExternalSyntheticLambda0(this, c, fresh, attempt, SystemClock.uptimeMillis()));
    }

    /** The viewer chose c in the Streams panel. */
    public final void pick(Candidate c) {
        if (destroyed) return;
        if (c == current && firstFrame && !ended) return;
        viewerPick = c.id();
        alt = c.alt();
        switched = false;
        altSay = null;
        failedHere.remove(c.id());
        decoderAlternativeTries = 0;
        shortageOthers = -1;
        play(c, false);
    }

    /** Puts a resolved stream on the player. */
    public final void start(Resolver.Playable p) {
        if (destroyed || ended || current == null) return;
        awaiting = null;
        playing = p;
        sessionAt = p.at;
        attemptAt = SystemClock.uptimeMillis();
        firstFrame = false;
        lastVideoFormat = null;
        covered(false);
        // HTTP for this stream; CleanSource adds the site headers to each request.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory();
        http.setAllowCrossProtocolRedirects(true);
        http.setConnectTimeoutMs(8000);
        http.setReadTimeoutMs(8000);
        String agent = p.headers == null ? null : p.headers.get("User-Agent");
        http.setUserAgent(agent != null ? agent : Http.userAgent);
        network = new CleanSource.Factory(http, p.headers, new TsTimestampRepair.Session());
        breaks = new BreakWatch(network.timestamps);
        pictureSize();
        // HLS goes through the break watch; DASH may carry ClearKey keys.
        MediaItem item = MediaItem.fromUri(p.url);
        MediaSource source;
        if (p.dash) {
            DashMediaSource.Factory dash = new DashMediaSource.Factory(network);
            if (p.clearKeys != null) {
                DefaultDrmSessionManager drm = new DefaultDrmSessionManager.Builder().build(new LocalMediaDrmCallback(p.clearKeys));
                dash.setDrmSessionManagerProvider(new DashStreams$$ExternalSyntheticLambda0(drm));
            }
            source = dash.createMediaSource(item);
        } else {
            source = new HlsMediaSource.Factory(network).setPlaylistParserFactory(breaks).createMediaSource(item);
        }
        player.setMediaSource(source);
        player.prepare();
        player.setPlayWhenReady(true);
        Log.i("DalneviaPlayer", "opening " + current.provider + " " + p.height + "p");
        ui.changed();
    }

    /** The current candidate failed; blame counts it against the source. Plays the next one. */
    public final void fail(String reason, Throwable e, boolean blame) {
        if (destroyed || current == null) return;
        Candidate c = current;
        Log.i("DalneviaPlayer", c.provider + " failed: " + reason);
        Recent.note("fail", c.provider + " " + reason);
        failedHere.add(c.id());
        if (blame) {
            Health.failed(c);
            synchronized (Verifier.evidenceLock) {
                Verifier.playerFailures.put(c.id(), System.currentTimeMillis());
                Verifier.unsaved = true;
            }
        }
        if (e != null) {
            Telemetry.failure(c, sport(), "play", reason, SystemClock.uptimeMillis() - attemptAt, null,
                    e instanceof Exception ? (Exception) e : new Exception(e), fields(c, true, null));
        }
        player.stop();
        switched = true;
        next(false);
    }

    /** Warms the next automatic choice in the background so a failover starts at once. */
    public final void warmNext(boolean again) {
        if (destroyed || ended || current == null) return;
        for (Candidate c : automaticChoices()) {
            if (c != current && fits(c) && !failedHere.contains(c.id()) && !warming.contains(c.id())
                    && (again || !warm.containsKey(c.id())) && !Verifier.dead(c) && !Health.recentlyFailed(c)) {
                warming.add(c.id());
                behind(new GamePlayer$$ExternalSyntheticLambda3(this, c, SystemClock.uptimeMillis(), 0));
                return;
            }
        }
    }

    /** Switches to a warm stream that is clearly sharper than the one playing, automatic play only. */
    public final void upgrade() {
        if (destroyed || ended || !audition || viewerPick != null || current == null || playing == null
                || !firstFrame || covering) return;
        Candidate best = null;
        double score = playing.score() + 100;
        for (Candidate c : list) {
            Resolver.Playable p = warm.get(c.id());
            if (p != null && c != current && fits(c) && !failedHere.contains(c.id()) && p.score() > score
                    && SystemClock.elapsedRealtime() - p.at < Resolver.playableReuseAge(c, 240000)) {
                best = c;
                score = p.score();
            }
        }
        if (best == null) return;
        altSay = "Switched to a sharper stream";
        ui.note(altSay);
        switched = true;
        play(best, false);
    }

    /** A warm result arrived; upgrade() switches to it when it is clearly sharper. */
    public final void sharper(Candidate c, Resolver.Playable p) {
        upgrade();
    }

    public final boolean waitingFor(Candidate c) {
        return !destroyed && c != null && c == awaiting && c == current;
    }

    /** Hands a background result to the play waiting on it; false when nobody waits. */
    public final boolean awaited(Candidate c, Resolver.Playable p, boolean blame) {
        if (!waitingFor(c)) return false;
        awaiting = null;
        if (p != null) start(p);
        else fail("no link", null, blame);
        return true;
    }

    /** Asks for fresh session addresses for the stream playing, without stopping it. */
    public final void handOff(Candidate c, CleanSource.Factory factory) {
        if (destroyed || c != current || factory != network || playing == null) return;
        handingOff = true;
        String wanted = Uri.parse(playing.url).getPath();
        behind(new SyncLan$$ExternalSyntheticLambda0(this, c, wanted, factory, 1));
    }

    public final void tick() {
        if (destroyed) return;
        main.postDelayed(tick, 1000);
        if (ended || current == null || playing == null) return;
        long now = SystemClock.uptimeMillis();
        boolean playingNow = player.isPlaying();
        if (firstFrame) {
            watchSec++;
            if (playingNow) playedSec++;
            // Pauses by the viewer after a picture.
            boolean held = !player.getPlayWhenReady();
            if (held && !pause.counted) {
                pause.since = now;
                pause.counted = pause.eligible = true;
                pause.observed++;
                pause.qualified++;
            } else if (!held && pause.counted) {
                pause.finish(now);
            }
            // Stalls: buffering although the viewer wants to play.
            if (!playingNow && playbackRequested && player.getPlaybackState() == Player.STATE_BUFFERING) {
                if (++rounds >= 15) {
                    stallsSince++;
                    fail("stalled", null, true);
                    return;
                }
            } else {
                rounds = 0;
            }
            covered(!breaks.open.isEmpty());
            // Session hand-off a minute before the provider's sessions run out.
            String provider = playing.sessionProvider != null ? playing.sessionProvider : current.provider;
            long life = Health.sessionLife(provider);
            if (life > 0 && !handingOff
                    && SystemClock.elapsedRealtime() - sessionAt > Math.max(30000, life - 60000)) {
                handOff(current, network);
            }
        } else if (!waitingForDecoder && now - attemptAt > 25000) {
            fail("no picture", null, true);
        }
    }

    // ---- the list

    /** The list in automatic order: sources that failed to decode this game are left out. */
    public final ArrayList<Candidate> automaticChoices() {
        ArrayList<Candidate> out = new ArrayList<>();
        for (Candidate c : list) if (!decodeSkipped.contains(c.provider)) out.add(c);
        return out;
    }

    /** Belongs to the broadcast variant being watched (null alt: the standard broadcast). */
    public final boolean fits(Candidate c) {
        return Objects.equals(c.alt(), alt);
    }

    /** The broadcast variants the list offers, in list order. */
    public final ArrayList<String> alternates() {
        ArrayList<String> out = new ArrayList<>();
        for (Candidate c : list) {
            String a = c.alt();
            if (a != null && !out.contains(a)) out.add(a);
        }
        return out;
    }

    /** Switches to a broadcast variant (null: standard); false when none of its streams is left. */
    public final boolean broadcast(String variant) {
        if (Objects.equals(variant, alt)) return true;
        // Its first stream that has not failed here, else its first stream.
        Candidate choice = null, failed = null;
        for (Candidate c : automaticChoices()) {
            if (!Objects.equals(c.alt(), variant)) continue;
            if (!failedHere.contains(c.id())) {
                choice = c;
                break;
            }
            if (failed == null) failed = c;
        }
        if (choice == null) choice = failed;
        if (choice == null) return false;
        alt = variant;
        altSay = variant == null ? "Standard broadcast" : variant;
        ui.note(altSay);
        switched = true;
        failedHere.remove(choice.id());
        play(choice, false);
        return true;
    }

    // ---- waiting and the end

    /** An empty list long before the start: wait instead of searching. */
    public final boolean waitForStart() {
        if (entry == null || !list.isEmpty()) return false;
        Schedule.Game g = entry.game;
        return "pre".equals(g.state) && g.start - System.currentTimeMillis() > WAIT_MS;
    }

    public final void waiting() {
        long until = entry.game.start - WAIT_MS - System.currentTimeMillis();
        say("This game starts at " + android.text.format.DateFormat.getTimeFormat(context).format(new Date(entry.game.start))
                + ". It will play here when its streams open.");
        main.postDelayed(new GamePlayer$$ExternalSyntheticLambda9(this, attempt, 3), Math.max(1000, Math.min(until, 5 * 60_000L)));
    }

    public final void over() {
        ended = true;
        player.stop();
        covered(false);
        say("This game has ended.");
        ui.changed();
    }

    public final void release() {
        if (destroyed) return;
        destroyed = true;
        Control.listeners.remove(onControl);
        main.removeCallbacksAndMessages(null);
        for (Future<?> f : finding) f.cancel(true);
        finding.clear();
        if (pause.counted) pause.finish(SystemClock.uptimeMillis());
        if (pause.qualified > 0) Telemetry.time(pause.totalMs, "play.pausedMs");
        if (watchSec > 0) Telemetry.time(watchSec * 1000L, "play.watchMs");
        warm.clear();
        player.release();
    }

    // ---- messages and text

    public final void say(String s) {
        said = s;
        if (!quiet) ui.say(s);
    }

    public final void covered(boolean on) {
        if (covering == on) return;
        covering = on;
        if (!quiet) ui.cover(on);
    }

    public final String title() {
        if (entry != null && entry.game.title != null) return entry.game.title;
        return current != null && !current.label.isEmpty() ? current.label : "";
    }

    /** "3 - 2" (away - home) once the game is under way; "" when there is no score. */
    public final String scoreText() {
        if (entry == null) return "";
        Schedule.Game g = entry.game;
        if (g.home == null || g.away == null || g.home.score == null || g.away.score == null || "pre".equals(g.state)) return "";
        return g.away.score + " - " + g.home.score;
    }

    /** "Stream 2  ·  label  ·  1080p60", as the Streams panel numbers them. */
    public final String streamLine() {
        if (current == null) return "";
        StringBuilder line = new StringBuilder("Stream " + (list.indexOf(current) + 1));
        if (!current.label.isEmpty()) line.append("  ·  ").append(current.label);
        Format f = firstFrame ? player.videoFormat : null;
        int height = f != null && f.height > 0 ? f.height : playing != null ? playing.height : 0;
        float fps = f != null && f.frameRate > 0 ? f.frameRate : playing != null ? playing.fps : 0;
        if (height > 0) line.append("  ·  ").append(height).append('p').append(fps >= 49 ? String.valueOf(Math.round(fps)) : "");
        return line.toString();
    }

    public final String sport() {
        String group = entry != null ? entry.game.group
                : gameId != null && gameId.indexOf(':') > 0 ? gameId.substring(0, gameId.indexOf(':')) : null;
        Sports.Group known = group == null ? null : Sports.get(group);
        return known != null && known.sport != null ? known.sport : group != null ? group : "unknown";
    }

    /** The catalog's listing state; a re-match that leaves it unchanged is not tried again. */
    public final long stamp() {
        return Catalog.listingRevision.get();
    }

    /** Telemetry identity of one candidate in this playback (primary: the one being played). */
    public final JSONObject fields(Candidate c, boolean primary, String probeFailure) {
        JSONObject out = Qr.of("playbackId", identity.playbackId, "attempt", identity.attempts, "role", primary ? "primary" : "backup");
        if (gameId != null) Qr.put(out, "game", PlaybackIdentity.PUBLIC_GAME.matcher(gameId).matches() ? gameId : PlaybackIdentity.hash(gameId));
        if (c != null) {
            Qr.put(out, "source", c.provider);
            Qr.put(out, "kind", c.kind);
            Qr.put(out, "stream", PlaybackIdentity.hash(c.id()));
            if (PlaybackIdentity.CHANNEL.matcher(c.label).matches()) Qr.put(out, "channel", c.label);
        }
        if (probeFailure != null && !probeFailure.isEmpty()) Qr.put(out, "probeFailure", probeFailure);
        String session = ui.telemetrySession();
        if (session != null) {
            Qr.put(out, "session", session);
            Qr.put(out, "slot", ui.telemetrySlot());
        }
        return out;
    }

    // ---- decoder trouble

    public static boolean decoderTrouble(int errorCode) {
        return errorCode >= 4001 && errorCode <= 4006;
    }

    /** The decoder failed for want of resources rather than because of the stream. */
    public static boolean decoderCapacity(PlaybackException e) {
        if (e.errorCode == 4006) return true;
        Throwable t = e;
        for (int i = 0; t != null && i < 12; i++, t = t.getCause()) {
            if (t instanceof MediaCodec.CodecException) {
                int code = ((MediaCodec.CodecException) t).getErrorCode();
                return code == MediaCodec.CodecException.ERROR_INSUFFICIENT_RESOURCE || code == MediaCodec.CodecException.ERROR_RECLAIMED;
            }
        }
        return false;
    }

    /** (w, h, fps) needs fewer pixels a second than (w0, h0, fps0); false when either is unknown. */
    public static boolean measuredLighter(int w, int h, float fps, int w0, int h0, float fps0) {
        if (w <= 0 || h <= 0 || w0 <= 0 || h0 <= 0) return false;
        return (double) w * h * (fps > 0 ? fps : 30) < (double) w0 * h0 * (fps0 > 0 ? fps0 : 30);
    }

    public final void codecError(PlaybackException e) {
        Telemetry.count("play.decoder." + e.errorCode);
        Recent.note("decoder", e.getErrorCodeName() + (decoder == null ? "" : " " + decoder));
    }

    /** Caps the picture one rung lower than now. */
    public final void stepDown() {
        int now = maxHeight != 0 ? maxHeight : lastVideoFormat != null && lastVideoFormat.height > 0
                ? lastVideoFormat.height : playing != null && playing.height > 0 ? playing.height : 1081;
        int to = RUNGS[RUNGS.length - 1];
        for (int rung : RUNGS) {
            if (rung < now) {
                to = rung;
                break;
            }
        }
        maxHeight = to;
        pictureSize();
    }

    public final void limitDecoder(float fps, int width, int height) {
        decoderFps = fps;
        decoderWidth = width;
        decoderHeight = height;
        pictureSize();
    }

    public final Format failedVideoFormat(PlaybackException e) {
        return lastVideoFormat != null ? lastVideoFormat : player.videoFormat;
    }

    // ---- live edge

    public static boolean shouldSeekLive(long behindMs, long cushionMs) {
        return behindMs > cushionMs + 10_000;
    }

    public final long defaultLiveCushion() {
        return cushionMs;
    }

    public static String unreachable(Throwable t) {
        for (int i = 0; t != null && i < 12; i++, t = t.getCause()) {
            if (t instanceof UnknownHostException) return " (unknown host)";
            if (t instanceof ConnectException || t instanceof NoRouteToHostException) return " (connection refused)";
            if (t instanceof SocketTimeoutException) return " (timed out)";
            if (t instanceof SSLException) return " (secure connection failed)";
            if (t instanceof EOFException) return " (connection closed)";
        }
        return "";
    }

    // ---- the media3 player

    /** Applies the height, size and frame-rate caps to the video track choice. */
    public final void pictureSize() {
        // The lowest of maxHeight, stepped and the decoder's height; 0 for none.
        int height = 0;
        for (int h : new int[]{maxHeight, stepped, decoderHeight}) if (h > 0 && (height == 0 || h < height)) height = h;
        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
        builder.setMaxVideoSize(decoderWidth > 0 ? decoderWidth : Integer.MAX_VALUE, height > 0 ? height : Integer.MAX_VALUE);
        builder.setMaxVideoFrameRate(decoderFps > 0 ? Math.round(decoderFps) : Integer.MAX_VALUE);
        player.setTrackSelectionParameters(builder.build());
    }

    /** The stream's next lighter video track below the failed one, or null. */
    public final Format lighterTrack(Format failed) {
        if (failed == null) return null;
        Format best = null;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < group.length; i++) {
                Format f = group.getTrackFormat(i);
                if (measuredLighter(f.width, f.height, f.frameRate, failed.width, failed.height, failed.frameRate)
                        && (best == null || measuredLighter(best.width, best.height, best.frameRate, f.width, f.height, f.frameRate))) best = f;
            }
        }
        return best;
    }

    public final void toLive() {
        player.seekToDefaultPosition();
    }

    /** How far behind the live edge playback is, in ms, or C.TIME_UNSET. */
    public final long availableLiveDistance() {
        return player.getCurrentLiveOffset();
    }


    /**
     * Chooses among audition results once all have answered or enough time has passed. It may run
     * several times on the main thread; the decided flag lets only the first decisive run act.
     */
    public static final class AuditionPick implements Runnable {
        public final ArrayList candidates;
        public final int[] answered;
        public final boolean[] decided;
        public final HashMap found;
        public final long[] firstAt;
        public final GamePlayer owner;
        public final int myAttempt;
        public final long waitMs;

        public AuditionPick(GamePlayer gamePlayer, boolean[] zArr, int i, int[] iArr, ArrayList list, HashMap hashMap, long[] jArr, long j) {
            this.owner = gamePlayer;
            this.decided = zArr;
            this.myAttempt = i;
            this.answered = iArr;
            this.candidates = list;
            this.found = hashMap;
            this.firstAt = jArr;
            this.waitMs = j;
        }

        @Override
        public final void run() {
            boolean[] zArr = this.decided;
            if (!zArr[0]) {
                GamePlayer gamePlayer = this.owner;
                if (this.myAttempt == gamePlayer.attempt && !gamePlayer.destroyed) {
                    // No results and everyone has answered: give up the audition and fall back to
                    // next.
                    boolean z = this.answered[0] >= this.candidates.size();
                    HashMap hashMap = this.found;
                    if (hashMap.isEmpty()) {
                        if (z) {
                            zArr[0] = true;
                            gamePlayer.next(false);
                            return;
                        }
                        return;
                    }
                    int i = 0;
                    for (Resolver.Playable playable2 : (Collection<Resolver.Playable>) hashMap.values()) {
                        i = Math.max(i, playable2.height);
                    }
                    if (!z) {
                        long uptimeMillis = SystemClock.uptimeMillis() - this.firstAt[0];
                        long j = this.waitMs;
                        // With any 720p-or-taller result, 2.5 s after the first success is enough;
                        // otherwise waitMs. First success at t=1000 with 1080p decides at t=3500. With
                        // only 540p it waits until t=1000+waitMs.
                        if (uptimeMillis < ((long) (i >= 720 ? 2500 : j))) {
                            return;
                        }
                    }
                    zArr[0] = true;
                    Candidate candidate = null;
                    for (Candidate candidate2 : (ArrayList<Candidate>) this.candidates) {
                        Resolver.Playable playable3 = (Resolver.Playable) hashMap.get(candidate2);
                        // A later candidate displaces the leader only if its score is more than 1.0
                        // higher, so near ties keep the earlier list order.
                        if (playable3 != null && (candidate == null || playable3.score() > ((Resolver.Playable) hashMap.get(candidate)).score() + 1.0d)) {
                            candidate = candidate2;
                        }
                    }
                    // Runners-up go to the warm cache for fast switching.
                    for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
                        if (entry.getKey() != candidate) {
                            gamePlayer.warm.put(((Candidate) entry.getKey()).id(), (Resolver.Playable) entry.getValue());
                        }
                    }
                    Log.i("DalneviaPlayer", "picked " + candidate.provider + " " + ((Resolver.Playable) hashMap.get(candidate)).height + "p " + (((Resolver.Playable) hashMap.get(candidate)).bitrate / 1000) + " kb/s of " + hashMap.size() + " found");
                    // candidate is non-null here: found is not empty and its keys all come from
                    // candidates.
                    gamePlayer.begin(candidate);
                    gamePlayer.retriedSame = false;
                    gamePlayer.ui.changed();
                    gamePlayer.start((Resolver.Playable) hashMap.get(candidate));
                }
            }
        }
    }

    /**
     * Keeps the latest video decoder name and input format on the owning player; each event overwrites
     * the previous value.
     */
    public static final class DecoderListener implements AnalyticsListener {
        public final GamePlayer owner;

        public DecoderListener(GamePlayer gamePlayer) {
            this.owner = gamePlayer;
        }

        @Override
        public final void onVideoDecoderInitialized(String str) {
            this.owner.decoder = str;
        }

        @Override
        public final void onVideoInputFormatChanged(Format format) {
            this.owner.lastVideoFormat = format;
        }
    }

    /**
     * Handles player errors, the first frame and size changes. Delayed retries carry the attempt
     * number, so they do nothing once it changes.
     */
    public static final class PlayerListener implements Player.Listener {
        public final /* synthetic */ GamePlayer owner;

        public PlayerListener(GamePlayer gamePlayer) {
            this.owner = gamePlayer;
        }

        @Override
        public final void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // Only a user request sets playbackRequested; other reasons leave it as it was.
            if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
                this.owner.playbackRequested = playWhenReady;
            }
        }

        @Override
        public final void onPlayerError(PlaybackException playbackException) {
            boolean z;
            GamePlayer gamePlayer = this.owner;
            if (gamePlayer.current == null) {
                return;
            }
            int i = playbackException.errorCode;
            ExoPlayerImpl exoPlayerImpl = gamePlayer.player;
            // Behind the live window: jump to the live edge and prepare again.
            if (i == 1002) {
                gamePlayer.toLive();
                exoPlayerImpl.prepare();
                return;
            }
            Handler handler = gamePlayer.main;
            // 4006 counts as reclaimed. Timestamps older than 2 minutes leave the window. Up to 6 in
            // the window re-prepare after 1 s, stepping down from the third unless already capped at
            // 360 or below. A seventh falls through to general handling.
            if (i == 4006) {
                long uptimeMillis = SystemClock.uptimeMillis();
                ArrayList arrayList = gamePlayer.reclaimed;
                arrayList.add(Long.valueOf(uptimeMillis));
                while (!arrayList.isEmpty() && uptimeMillis - ((Long) arrayList.get(0)).longValue() > 120000) {
                    arrayList.remove(0);
                }
                Telemetry.count("play.reclaimed");
                if (arrayList.size() <= 6) {
                    gamePlayer.codecError(playbackException);
                    if (arrayList.size() > 2) {
                        int i2 = gamePlayer.maxHeight;
                        if (i2 == 0 || i2 > 360) {
                            gamePlayer.stepDown();
                        }
                    }
                    handler.postDelayed(new GamePlayer$PlayerListener$$ExternalSyntheticLambda0(this, gamePlayer.attempt, 0), 1000);
                    return;
                }
            }
            int i3 = playbackException.errorCode;
            if (GamePlayer.decoderTrouble(i3)) {
                gamePlayer.codecError(playbackException);
                int othersPlaying = gamePlayer.ui.othersPlaying();
                // Step to a lighter track when this is the only game and capacity ran out, or when the
                // format exceeds capabilities (4004).
                if ((othersPlaying == 0 && GamePlayer.decoderCapacity(playbackException)) || i3 == 4004) {
                    Format stepTo = gamePlayer.lighterTrack(gamePlayer.failedVideoFormat(playbackException));
                    if (stepTo != null) {
                        Telemetry.count("play.decoder.step_down");
                        int i8 = gamePlayer.decoderHeight;
                        int i9 = stepTo.height;
                        // An existing decoder limit is tightened. Otherwise the picture is capped at
                        // the lower of maxHeight and the target, with 0 meaning no cap. maxHeight 720
                        // and target 540 give 540.
                        if (i8 > 0) {
                            gamePlayer.limitDecoder(stepTo.frameRate, stepTo.width, i9);
                        } else {
                            int i10 = gamePlayer.maxHeight;
                            gamePlayer.stepped = i10 != 0 ? Math.min(i10, i9) : i9;
                            gamePlayer.pictureSize();
                        }
                        exoPlayerImpl.prepare();
                        return;
                    }
                }
                // Not a capacity problem, so the provider, stream and error signature are recorded.
                // The same signature from the same provider on another stream is counted once per
                // provider as a source skip.
                if (!GamePlayer.decoderCapacity(playbackException)) {
                    String signature = i3 + ":" + Http.fields(playbackException).get("codecErrorCode");
                    if (gamePlayer.current.provider.equals(gamePlayer.decodeProvider) && signature.equals(gamePlayer.decodeSignature) && gamePlayer.decodeStream != null && !gamePlayer.current.id().equals(gamePlayer.decodeStream) && gamePlayer.decodeSkipped.add(gamePlayer.current.provider)) {
                        Telemetry.count("play.decoder.source_skip." + gamePlayer.current.provider);
                    }
                    gamePlayer.decodeProvider = gamePlayer.current.provider;
                    gamePlayer.decodeStream = gamePlayer.current.id();
                    gamePlayer.decodeSignature = signature;
                    gamePlayer.fail(playbackException.getErrorCodeName(), playbackException, false);
                    return;
                }
                // Other games are playing: a capacity shortage. Fewer others than at the recorded
                // shortage resets the alternative budget. Playback stops, the message shows, and a
                // recheck follows after the tuned delay.
                if (othersPlaying > 0) {
                    int i4 = gamePlayer.shortageOthers;
                    if (i4 >= 0 && othersPlaying < i4) {
                        gamePlayer.decoderAlternativeTries = 0;
                        gamePlayer.shortageOthers = -1;
                    }
                    Format failedVideoFormat = gamePlayer.failedVideoFormat(playbackException);
                    Format lighterTrack = gamePlayer.lighterTrack(failedVideoFormat);
                    Telemetry.count("play.decoder.shortage");
                    exoPlayerImpl.stop();
                    gamePlayer.firstFrame = false;
                    gamePlayer.waitingForDecoder = true;
                    gamePlayer.say("Not enough video capacity right now. Close another game to start this one.");
                    long tune = Control.tune("decoderRetryMs", 3000, 1000, 10000);
                    handler.postDelayed(new Telemetry$$ExternalSyntheticLambda17(gamePlayer, othersPlaying, gamePlayer.attempt, 1), tune);
                    // One alternative per shortage: a lighter track of the same stream if one exists,
                    // otherwise a background search over up to 4 other candidates.
                    if (gamePlayer.decoderAlternativeTries <= 0 && gamePlayer.current != null) {
                        gamePlayer.decoderAlternativeTries = 1;
                        gamePlayer.shortageOthers = gamePlayer.ui.othersPlaying();
                        int i5 = failedVideoFormat != null ? failedVideoFormat.width : gamePlayer.playing == null ? 0 : gamePlayer.playing.width;
                        int i6 = failedVideoFormat != null ? failedVideoFormat.height : gamePlayer.playing == null ? 0 : gamePlayer.playing.height;
                        float f = failedVideoFormat != null ? failedVideoFormat.frameRate : gamePlayer.playing == null ? 0.0f : gamePlayer.playing.fps;
                        if (lighterTrack != null || GamePlayer.measuredLighter(1, 1, 1.0f, i5, i6, f)) {
                            if (lighterTrack != null) {
                                gamePlayer.limitDecoder(lighterTrack.frameRate, lighterTrack.width, lighterTrack.height);
                                Telemetry.count("play.decoder.lighter_try");
                                gamePlayer.waitingForDecoder = false;
                                // The attempt number and start time advance before re-preparing under
                                // the new cap.
                                gamePlayer.attempt++;
                                gamePlayer.attemptAt = SystemClock.uptimeMillis();
                                exoPlayerImpl.prepare();
                            } else {
                                HashMap hashMap = new HashMap();
                                ArrayList arrayList2 = new ArrayList();
                                for (Candidate candidate : (ArrayList<Candidate>) gamePlayer.automaticChoices()) {
                                    if (!candidate.id().equals(gamePlayer.current.id()) && Objects.equals(candidate.alt(), gamePlayer.alt) && !gamePlayer.failedHere.contains(candidate.id()) && !Verifier.dead(candidate) && !Health.recentlyFailed(candidate)) {
                                        Resolver.Playable playable = (Resolver.Playable) gamePlayer.warm.get(candidate.id());
                                        // Warm playables younger than the reuse age are used.
                                        // Candidates needing a page qualify only when warm.
                                        if (playable != null && SystemClock.elapsedRealtime() - playable.at < Resolver.playableReuseAge(candidate, 240000)) {
                                            hashMap.put(candidate.id(), playable);
                                        }
                                        if (hashMap.containsKey(candidate.id()) || !Resolver.needsPage(candidate)) {
                                            arrayList2.add(candidate);
                                        }
                                    }
                                }
                                // Ordered by a key taking the warm map into account, then cut to the
                                // first 4.
                                arrayList2.sort(Comparator.comparingInt(new Catalog$$ExternalSyntheticLambda1(2, hashMap)));
                                if (arrayList2.size() > 4) {
                                    arrayList2 = new ArrayList(arrayList2.subList(0, 4));
                                }
                                if (!arrayList2.isEmpty()) {
                                    int i7 = gamePlayer.attempt;
                                    long tune2 = Control.tune("decoderAlternativeMs", 15000, 3000, 20000);
                                    long deadline = SystemClock.uptimeMillis() + tune2;
                                    ViewGroup viewGroup = gamePlayer.root;
                                    gamePlayer.say("Looking for a lighter stream…");
                                    Telemetry.count("play.decoder.lighter_search");
                                    GamePlayer$$ExternalSyntheticLambda18 lighterSearch = new GamePlayer$$ExternalSyntheticLambda18(gamePlayer, arrayList2, deadline, hashMap, viewGroup, i5, i6, f, i7);
                                    Future<?> submit = GamePlayer.bg.submit(lighterSearch);
                                    ArrayList finding = gamePlayer.finding;
                                    // The search future is tracked in finding, and a timeout after the
                                    // same tuned time cancels it.
                                    finding.removeIf(new Tube$$ExternalSyntheticLambda6(7));
                                    finding.add(submit);
                                    handler.postDelayed(new GamePlayer$$ExternalSyntheticLambda4((Object) gamePlayer, i7, submit, 4), tune2);
                                }
                            }
                        }
                    }
                    return;
                }
                z = false;
            } else {
                // Any non-decoder error clears the repeat-signature tracking and passes true as fail's
                // third argument.
                gamePlayer.decodeSignature = null;
                gamePlayer.decodeStream = null;
                gamePlayer.decodeProvider = null;
                z = true;
            }
            Throwable cause = playbackException.getCause();
            // HTTP status comes from the direct cause, else from the first HttpFailure within 12
            // levels of causes. The cap bounds cyclic cause chains. DaddySession.Closed anywhere in
            // the chain is flagged too.
            int i11 = cause instanceof HttpDataSource$InvalidResponseCodeException ? ((HttpDataSource$InvalidResponseCodeException) cause).responseCode : 0;
            boolean z2 = false;
            int i12 = 0;
            for (Throwable th = cause; th != null && i12 < 12; th = th.getCause()) {
                i12++;
                if (i11 == 0 && (th instanceof HttpFailure)) {
                    i11 = ((HttpFailure) th).code;
                }
                if (th instanceof DaddySession.Closed) {
                    z2 = true;
                }
            }
            // 404 or 410 first gets one live-edge retry, guarded by retriedEdge.
            if ((i11 == 404 || i11 == 410) && !gamePlayer.retriedEdge) {
                gamePlayer.retriedEdge = true;
                gamePlayer.toLive();
                exoPlayerImpl.prepare();
                return;
            }
            // A same-source refresh is allowed once. After a picture was shown, another is allowed
            // when more than 2 minutes have passed since the last one.
            boolean fresh = !gamePlayer.retriedSame || (gamePlayer.firstFrame && SystemClock.uptimeMillis() - gamePlayer.refreshedAt > 120000);
            boolean stuck = false;
            if (gamePlayer.current.kind == 16) {
                Resolver.Playable playing = gamePlayer.playing;
                String sessionProvider;
                if (playing == null || (sessionProvider = playing.sessionProvider) == null) {
                    sessionProvider = gamePlayer.current.provider;
                }
                // For kind 16, a stuck playlist from the "wide" session provider is also a refresh
                // reason.
                stuck = "wide".equals(sessionProvider) && (cause instanceof HlsPlaylistTracker$PlaylistStuckException);
            }
            if (fresh && (z2 || stuck || i11 == 401 || i11 == 403 || i11 == 404 || i11 == 410)) {
                gamePlayer.retriedSame = true;
                gamePlayer.refreshedAt = SystemClock.uptimeMillis();
                Telemetry.count("play.refresh." + gamePlayer.current.provider + "." + (z2 ? "viewing_session_ended" : stuck ? "playlist_stuck" : Integer.valueOf(i11)));
                // When a session dies after more than 3 minutes of picture, its age since sessionAt is
                // stored for the provider if at least 90 s. The shortest age is kept: stored 600000
                // and now 420000 give 420000.
                if (i11 > 0 && i11 != 404 && gamePlayer.firstFrame && gamePlayer.refreshedAt - gamePlayer.frameAt > 180000) {
                    Resolver.Playable playing = gamePlayer.playing;
                    String str2;
                    if (playing == null || (str2 = playing.sessionProvider) == null) {
                        str2 = gamePlayer.current.provider;
                    }
                    long elapsedRealtime = SystemClock.elapsedRealtime() - gamePlayer.sessionAt;
                    if (elapsedRealtime < 90000) {
                        SharedPreferences sp = Health.sp;
                    } else {
                        long j = Health.sp.getLong(str2 + ".session", 0);
                        Health.sp.edit().putLong(str2 + ".session", j != 0 ? Math.min(j, elapsedRealtime) : elapsedRealtime).apply();
                    }
                }
                // The candidate is forgotten first, so play resolves it afresh.
                Resolver.forget(gamePlayer.current);
                gamePlayer.play(gamePlayer.current, true);
                return;
            }
            // Connection failures and timeouts get up to 2 reopens per 2 minutes, 1 s apart.
            if (i3 == 2001 || i3 == 2002) {
                long uptimeMillis2 = SystemClock.uptimeMillis();
                ArrayList arrayList3 = gamePlayer.reopened;
                arrayList3.add(Long.valueOf(uptimeMillis2));
                while (!arrayList3.isEmpty() && uptimeMillis2 - ((Long) arrayList3.get(0)).longValue() > 120000) {
                    arrayList3.remove(0);
                }
                if (arrayList3.size() <= 2) {
                    Log.i("DalneviaPlayer", "opening " + gamePlayer.current.provider + " again:" + GamePlayer.unreachable(cause));
                    Telemetry.count("play.reopen." + gamePlayer.current.provider);
                    handler.postDelayed(new GamePlayer$PlayerListener$$ExternalSyntheticLambda0(this, gamePlayer.attempt, 1), 1000);
                    return;
                }
            }
            String reason = GamePlayer.unreachable(cause);
            // Unspecified IO errors (2000) with no other reason name the cause's class.
            if (reason.isEmpty() && i3 == 2000 && cause != null) {
                reason = " (" + cause.getClass().getSimpleName() + ")";
            }
            // "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED" becomes "io network connection failed".
            String replace = playbackException.getErrorCodeName().replace("ERROR_CODE_", "").replace('_', ' ').toLowerCase(Locale.US);
            String str;
            if (i11 > 0) {
                str = Checks$$ExternalSyntheticOutline6.concatIntSuffix(i11, " ");
            } else {
                str = "";
            }
            gamePlayer.fail(Checks$$ExternalSyntheticOutline6.appendTwoStrings(new StringBuilder(replace), str, reason), playbackException, z);
        }

        @Override
        public final void onRenderedFirstFrame() {
            GamePlayer gamePlayer = this.owner;
            // Runs once per start, until firstFrame is cleared again.
            if (!gamePlayer.firstFrame && gamePlayer.current != null) {
                gamePlayer.firstFrame = true;
                gamePlayer.frameAt = SystemClock.uptimeMillis();
                String str = this.owner.gameId;
                Candidate candidate = this.owner.current;
                if (candidate == null) {
                    java.util.function.Consumer<String> listener = Verifier.listener;
                } else {
                    // Under the lock the serial rises once for the stream revision and again for the
                    // game revision.
                    synchronized (Verifier.evidenceLock) {
                        long currentTimeMillis = System.currentTimeMillis();
                        Verifier.streamRevision.put(candidate.id(), Long.valueOf(Verifier.evidenceSerial = 1 + Verifier.evidenceSerial));
                        Verifier.working.put(candidate.id(), Long.valueOf(currentTimeMillis));
                        Verifier.dead.remove(candidate.id());
                        Verifier.playerFailures.remove(candidate.id());
                        Verifier.unsaved = true;
                        if (str != null) {
                            Verifier.gameRevision.put(str, new long[]{Verifier.evidenceSerial = 1 + Verifier.evidenceSerial, SystemClock.uptimeMillis()});
                            Verifier.games.put(str, new Verifier.Result(currentTimeMillis, true));
                            Verifier.deferred.remove(str);
                        }
                    }
                    if (str != null) {
                        Verifier.tell(str);
                    }
                }
                this.owner.main.post(new GamePlayer$$ExternalSyntheticLambda1(this.owner, 2));
                ExoPlayerImpl exoPlayerImpl = this.owner.player;
                exoPlayerImpl.verifyApplicationThread();
                Format format = exoPlayerImpl.videoFormat;
                GamePlayer gamePlayer2 = this.owner;
                Candidate candidate2 = gamePlayer2.current;
                long j = gamePlayer2.frameAt - gamePlayer2.attemptAt;
                int i = format == null ? 0 : format.height;
                SharedPreferences sp = Health.sp;
                Health.blend(candidate2.provider, 1.0f, 0.2f);
                SharedPreferences.Editor edit = Health.sp.edit();
                // Start time is averaged with 3/4 weight on the old value: old 2000 and new 1000 give
                // (6000+1000)/4 = 1750. With no stored value, j is used as the old value, giving j.
                edit.putLong(candidate2.provider + ".ms", ((Health.sp.getLong(candidate2.provider + ".ms", j) * 3) + j) / 4);
                if (i > 0) {
                    edit.putInt(candidate2.provider + ".height", i);
                }
                Map hashMap = Health.startedAt;
                edit.apply();
                Health.failed.remove(candidate2.id());
                hashMap.put(candidate2.provider, Long.valueOf(SystemClock.elapsedRealtime()));
                GamePlayer gamePlayer3 = this.owner;
                if (!gamePlayer3.pictured) {
                    gamePlayer3.pictured = true;
                    Telemetry.time(gamePlayer3.frameAt - gamePlayer3.openedAt, gamePlayer3.audition ? "play.toPicture" : "mv.toPicture");
                }
                Telemetry.time(this.owner.frameAt - this.owner.attemptAt, "play.startMs." + this.owner.current.provider);
                int i2 = format == null ? 0 : format.height;
                // Heights bucket as 1000+ to 1080, 700+ to 720, any other positive to 540-, and 0 to
                // unknown.
                Telemetry.count("play.size." + (i2 >= 1000 ? "1080" : i2 >= 700 ? "720" : i2 > 0 ? "540-" : "unknown"));
                GamePlayer gamePlayer4 = this.owner;
                Candidate candidate3 = gamePlayer4.current;
                String sport = gamePlayer4.sport();
                GamePlayer gamePlayer5 = this.owner;
                long j2 = gamePlayer5.frameAt - gamePlayer5.attemptAt;
                boolean z = gamePlayer5.current.id().equals(this.owner.viewerPick);
                GamePlayer gamePlayer6 = this.owner;
                JSONObject fields = gamePlayer6.fields(gamePlayer6.current, true, null);
                if (Telemetry.on() && candidate3 != null) {
                    Recent.note("play", candidate3.provider + " " + sport + " " + (format == null ? 0 : format.height) + "p in " + j2 + " ms");
                    JSONObject of = Qr.of("type", "play", "at", Long.valueOf(System.currentTimeMillis()), "source", candidate3.provider, "sport", sport, "ms", Long.valueOf(j2), "height", Integer.valueOf(format == null ? 0 : format.height), "picked", Boolean.valueOf(z));
                    Telemetry.withIdentity(of, fields);
                    Telemetry.run(new Telemetry$$ExternalSyntheticLambda2(of, 1));
                }
                GamePlayer gamePlayer7 = this.owner;
                // Playback counters start from zero for the new stream.
                gamePlayer7.playedSec = 0;
                gamePlayer7.watchSec = 0;
                gamePlayer7.stallsSince = 0;
                gamePlayer7.rounds = 0;
                gamePlayer7.say(null);
                GamePlayer gamePlayer8 = this.owner;
                // The switch note shows only when no alternative message is pending.
                if (gamePlayer8.switched && gamePlayer8.altSay == null) {
                    gamePlayer8.ui.note("Switched to the next best stream");
                }
                GamePlayer gamePlayer9 = this.owner;
                gamePlayer9.switched = false;
                gamePlayer9.altSay = null;
                gamePlayer9.ui.changed();
                GamePlayer gamePlayer10 = this.owner;
                // After 15 s, selector 3 warms the next candidate if auditioning.
                gamePlayer10.main.postDelayed(new GamePlayer$$ExternalSyntheticLambda1(gamePlayer10, 3), 15000);
            }
        }

        @Override
        public final void onVideoSizeChanged(VideoSize videoSize) {
            this.owner.ui.changed();
        }
    }

    /**
     * Reposts itself every 30 s until the game ends or the player is destroyed. The repost happens
     * before the work, so a failing refresh never stops polling. "ev:" games without a home team are
     * not refreshed. Golf refreshes on every 10th tick, i.e. every 5 minutes.
     */
    public static final class Poller implements Runnable {
        public int ticks;
        public final GamePlayer owner;

        public Poller(GamePlayer gamePlayer) {
            this.owner = gamePlayer;
        }

        @Override
        public final void run() {
            GamePlayer gamePlayer = this.owner;
            if (gamePlayer.destroyed) {
                return;
            }
            if (!gamePlayer.ended) {
                gamePlayer.main.postDelayed(this, 30000);
                Catalog.Entry entry = gamePlayer.entry;
                if (entry != null) {
                    Schedule.Game game = entry.game;
                    if (game.home != null || !game.id.startsWith("ev:")) {
                        if ("golf".equals(gamePlayer.entry.game.group)) {
                            int i = this.ticks + 1;
                            this.ticks = i;
                            if (i % 10 != 0) {
                                return;
                            }
                        }
                        Schedule.Game game3 = gamePlayer.entry.game;
                        gamePlayer.behind(new GamePlayer$Poller$$ExternalSyntheticLambda0(this, game3, 0));
                    }
                }
            }
        }
    }

    /**
     * Builds, in order, one video, one audio and one text renderer, four metadata renderers, and a
     * camera-motion renderer.
     */
    public static final class RendererFactory {
        public final Context context;
        public final AdOverlayInfo codecAdapterFactory;
        public boolean enableDecoderFallback;

        public RendererFactory(Context context2) {
            this.context = context2;
            this.codecAdapterFactory = new AdOverlayInfo(context2);
        }

        public final BaseRenderer[] createRenderers(Handler handler, ExoPlayerImpl$ComponentListener componentListener, ExoPlayerImpl$ComponentListener componentListener2, ExoPlayerImpl$ComponentListener componentListener3, ExoPlayerImpl$ComponentListener componentListener4) {
            ArrayList arrayList = new ArrayList();
            boolean z = this.enableDecoderFallback;
            MediaCodecVideoRenderer$Builder builder = new MediaCodecVideoRenderer$Builder(this.context);
            // The video and audio renderers share the same codec adapter factory.
            builder.codecAdapterFactory = this.codecAdapterFactory;
            // Video: 5 s joining time, decoder fallback as configured, and a dropped-frame report
            // after every 50 dropped frames.
            builder.allowedJoiningTimeMs = 5000;
            builder.enableDecoderFallback = z;
            builder.eventHandler = handler;
            builder.eventListener = componentListener;
            builder.maxDroppedFramesToNotify = 50;
            // A builder may be built only once. A handler and listener must be given together or not
            // at all.
            BuildCompat.checkState(!builder.buildCalled);
            BuildCompat.checkState((builder.eventHandler == null && builder.eventListener == null)
                    || (builder.eventHandler != null && builder.eventListener != null));
            builder.buildCalled = true;
            arrayList.add(new MediaCodecVideoRenderer(builder));
            DefaultAudioSink$Builder builder2 = new DefaultAudioSink$Builder(this.context);
            BuildCompat.checkState(!builder2.buildCalled);
            builder2.buildCalled = true;
            // Each default is filled only when unset, so a value already on the builder wins.
            if (builder2.audioProcessorChain == null) {
                builder2.audioProcessorChain = new TvAppExpansions(new AudioProcessor[0]);
            }
            if (builder2.audioOutputProvider == null) {
                if (builder2.audioOffloadSupportProvider == null) {
                    builder2.audioOffloadSupportProvider = new ClipActivity.OffloadSupportProvider(this.context);
                }
                if (builder2.audioTrackBufferSizeProvider == null) {
                    builder2.audioTrackBufferSizeProvider = AudioSink$AudioTrackConfig.DEFAULT;
                }
                AudioTrackAudioOutputProvider$Builder builder3 = new AudioTrackAudioOutputProvider$Builder(this.context);
                AudioCapabilities audioCapabilities = this.context != null ? null : builder2.audioCapabilities;
                Context context2 = builder3.context;
                if (context2 == null) {
                    builder3.audioCapabilities = audioCapabilities;
                }
                builder3.audioOffloadSupportProvider = builder2.audioOffloadSupportProvider;
                builder3.bufferSizeProvider = builder2.audioTrackBufferSizeProvider;
                if (builder3.audioOffloadSupportProvider == null) {
                    builder3.audioOffloadSupportProvider = new ClipActivity.OffloadSupportProvider(context2);
                }
                builder2.audioOutputProvider = new AudioTrackAudioOutputProvider(builder3);
            } else {
                // With an output provider already set, the offload and buffer-size providers must be
                // unset, since they only feed the provider built above.
                BuildCompat.checkState(builder2.audioOffloadSupportProvider == null);
                BuildCompat.checkState(builder2.audioTrackBufferSizeProvider == null);
            }
            DefaultAudioSink defaultAudioSink = new DefaultAudioSink(builder2);
            arrayList.add(new MediaCodecAudioRenderer(this.context, this.codecAdapterFactory, this.enableDecoderFallback, handler, componentListener2, defaultAudioSink));
            arrayList.add(new TextRenderer(componentListener3, handler.getLooper()));
            Looper looper = handler.getLooper();
            // All four metadata renderers report to the same listener on the event handler's looper.
            for (int i = 0; i < 4; i++) {
                arrayList.add(new MetadataRenderer(componentListener4, looper));
            }
            arrayList.add(new CameraMotionRenderer());
            return (BaseRenderer[]) arrayList.toArray(new BaseRenderer[0]);
        }
    }

    public interface Ui {
        void changed();

        void cover(boolean z);

        void info();

        void note(String str);

        void say(String str);

        /**
         * Defaults: no other games playing, no telemetry session, slot 0.
         */
        default int othersPlaying() {
            return 0;
        }

        default String telemetrySession() {
            return null;
        }

        default int telemetrySlot() {
            return 0;
        }
    }
}
