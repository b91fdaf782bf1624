package app.dalnevia.sports;

/**
 * Kind 1: a game waits for video capacity that other games hold. Once fewer of them play than when
 * it had to wait, the game starts over; until then it looks again after decoderRetryMs.
 */
public final /* synthetic */ class Telemetry$$ExternalSyntheticLambda17 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ GamePlayer f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ int f$2;

    public /* synthetic */ Telemetry$$ExternalSyntheticLambda17(GamePlayer gamePlayer, int othersPlaying, int attempt, int classId) {
        this.$r8$classId = classId;
        this.f$0 = gamePlayer;
        this.f$1 = othersPlaying;
        this.f$2 = attempt;
    }

    @Override // java.lang.Runnable
    public final void run() {
        GamePlayer gamePlayer = this.f$0;
        // Only while still waiting on the decoder for the same attempt.
        if (gamePlayer.destroyed || this.f$2 != gamePlayer.attempt || !gamePlayer.waitingForDecoder) return;
        if (gamePlayer.ui.othersPlaying() < this.f$1) {
            gamePlayer.waitingForDecoder = false;
            new GamePlayer$$ExternalSyntheticLambda1(gamePlayer, 1).run();
        } else {
            gamePlayer.main.postDelayed(this, Control.tune("decoderRetryMs", 3000, 1000, 10000));
        }
    }
}
