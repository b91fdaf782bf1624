/*
 * Handles, on the main thread, the outcomes of background resolves; the constructor used decides
 * which. The exception constructor sets selector 0, for a failed resolve. The playable constructor
 * sets selector 1, for a lighter stream found while waiting for a decoder.
 */
package app.dalnevia.sports;

import android.os.SystemClock;

public final /* synthetic */ class GamePlayer$$ExternalSyntheticLambda5 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ GamePlayer f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ Object f$2;
    public final /* synthetic */ Candidate f$3;
    public final /* synthetic */ long f$4;

    public /* synthetic */ GamePlayer$$ExternalSyntheticLambda5(GamePlayer gamePlayer, int i, long j, Resolver.Playable playable, Candidate candidate) {
        this.$r8$classId = 1;
        this.f$0 = gamePlayer;
        this.f$1 = i;
        this.f$4 = j;
        this.f$2 = playable;
        this.f$3 = candidate;
    }

    public /* synthetic */ GamePlayer$$ExternalSyntheticLambda5(GamePlayer gamePlayer, int i, Exception exc, Candidate candidate, long j) {
        this.$r8$classId = 0;
        this.f$0 = gamePlayer;
        this.f$1 = i;
        this.f$2 = exc;
        this.f$3 = candidate;
        this.f$4 = j;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                GamePlayer gamePlayer = this.f$0;
                // Failures from an older attempt, or after destroy, are dropped.
                if (this.f$1 == gamePlayer.attempt && !gamePlayer.destroyed) {
                    Exception exc = (Exception) this.f$2;
                    // Busy errors skip telemetry and call fail with a last argument of false.
                    // Every other error is reported with its elapsed time and calls fail with
                    // true.
                    boolean z2 = exc instanceof Sniffer.Busy;
                    if (!z2) {
                        Telemetry.failure(this.f$3, gamePlayer.sport(), "resolve", exc.getMessage(), SystemClock.uptimeMillis() - this.f$4, null, exc, gamePlayer.fields(this.f$3, true, null));
                    }
                    gamePlayer.fail("no link", null, !z2);
                    return;
                }
                return;
            default:
                GamePlayer gamePlayer2 = this.f$0;
                // The lighter stream is used only while the same attempt still waits for a decoder
                // and before the deadline captured with it.
                if (!gamePlayer2.destroyed && this.f$1 == gamePlayer2.attempt && gamePlayer2.waitingForDecoder && SystemClock.uptimeMillis() < this.f$4) {
                    Telemetry.count("play.decoder.lighter_try");
                    Resolver.Playable playable = (Resolver.Playable) this.f$2;
                    // limitDecoder takes the frame rate first, then width and height, unlike
                    // measuredLighter.
                    gamePlayer2.limitDecoder(playable.fps, playable.width, playable.height);
                    // The playable is cached in warm and switched is set before play(candidate,
                    // false) runs.
                    gamePlayer2.warm.put(this.f$3.id(), playable);
                    gamePlayer2.switched = true;
                    gamePlayer2.play(this.f$3, false);
                    return;
                }
                return;
        }
    }
}
