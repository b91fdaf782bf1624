package app.dalnevia.sports;

import android.os.SystemClock;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.ViewGroup;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player$Listener;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.HttpDataSource$InvalidResponseCodeException;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.ExoPlayerImplInternal$$ExternalSyntheticLambda4;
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
    public static final class PlayerListener implements Player$Listener {
        public final /* synthetic */ GamePlayer owner;

        public PlayerListener(GamePlayer gamePlayer) {
            this.owner = gamePlayer;
        }

        @Override
        public final void onPlayWhenReadyChanged(int i, boolean z) {
            // Reason 1 is a user request; other reasons leave playbackRequested as it was.
            if (i == 1) {
                this.owner.playbackRequested = z;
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
                    ExoPlayerImplInternal$$ExternalSyntheticLambda4 listener = Verifier.listener;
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
                HashMap hashMap = Health.startedAt;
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
