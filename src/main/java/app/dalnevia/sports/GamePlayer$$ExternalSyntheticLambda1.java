/*
 * Chooses one of four player steps by $r8$classId. Selector 0 re-posts itself as selector 1 onto
 * the main handler, and selector 1 decides between a fresh load and a background list refresh.
 * Selector 2 calls upgrade(), and any other value calls warmNext(false) while audition is set.
 */
package app.dalnevia.sports;

import java.util.concurrent.ExecutorService;

public final /* synthetic */ class GamePlayer$$ExternalSyntheticLambda1 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ GamePlayer f$0;

    public /* synthetic */ GamePlayer$$ExternalSyntheticLambda1(GamePlayer gamePlayer, int i) {
        this.$r8$classId = i;
        this.f$0 = gamePlayer;
    }

    @Override
    public final void run() {
        int i = this.$r8$classId;
        GamePlayer gamePlayer = this.f$0;
        if (i == 0) {
            // Posting a selector-1 copy makes the decision below run on the main handler's thread,
            // whichever thread ran selector 0.
            gamePlayer.main.post(new GamePlayer$$ExternalSyntheticLambda1(gamePlayer, 1));
        } else if (i != 1) {
            if (i == 2) {
                ExecutorService executorService = GamePlayer.bg;
                gamePlayer.upgrade();
            } else if (gamePlayer.audition) {
                gamePlayer.warmNext(false);
            }
        } else if (!gamePlayer.destroyed && !gamePlayer.waitingForDecoder && (gamePlayer.firstFrame || gamePlayer.decoderAlternativeTries <= 0 || gamePlayer.shortageOthers < 0 || gamePlayer.ui.othersPlaying() < gamePlayer.shortageOthers)) {
            // Before the first frame, or when idle, a new attempt number invalidates tasks still
            // holding the old one, and then load(true) runs.
            if (!gamePlayer.firstFrame || gamePlayer.idle) {
                if (gamePlayer.idle) {
                    gamePlayer.say("Finding the best stream…");
                }
                gamePlayer.idle = false;
                gamePlayer.attempt++;
                gamePlayer.load(true);
                return;
            }
            int i3 = gamePlayer.attempt;
            // Once playing and not idle, only the candidate list is refreshed, tagged with the
            // current attempt so that a later attempt discards the result.
            gamePlayer.behind(new GamePlayer$$ExternalSyntheticLambda9(gamePlayer, i3, 1));
        }
    }
}
