/*
 * Runs follow-ups, delayed or in the background, each tagged with the attempt number it was
 * created for; $r8$classId picks the action. Every selector except 1 does nothing if the player is
 * destroyed or a newer attempt has started. Selector 1 instead passes the attempt on to the
 * main-thread task it posts, and that task makes the check.
 */
package app.dalnevia.sports;

import java.util.ArrayList;

public final /* synthetic */ class GamePlayer$$ExternalSyntheticLambda9 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ GamePlayer f$0;
    public final /* synthetic */ int f$1;

    public /* synthetic */ GamePlayer$$ExternalSyntheticLambda9(GamePlayer gamePlayer, int i, int i2) {
        this.$r8$classId = i2;
        this.f$0 = gamePlayer;
        this.f$1 = i;
    }

    @Override
    public final void run() {
        int i = this.$r8$classId;
        int i2 = this.f$1;
        GamePlayer gamePlayer = this.f$0;
        switch (i) {
            case 0:
                if (!gamePlayer.destroyed && i2 == gamePlayer.attempt) {
                    // Selectors 0 and 4 both run load(true); selector 2 runs load(false).
                    gamePlayer.load(true);
                    return;
                }
                return;
            case 1:
                // Runs in the background: it fetches the streams with the flag set to true and
                // posts them as selector 1, which only swaps in the refreshed list.
                ArrayList<Candidate> streams = Catalog.streams(gamePlayer.gameId, true);
                gamePlayer.main.post(new GamePlayer$$ExternalSyntheticLambda6(gamePlayer, i2, streams, 1));
                return;
            case 2:
                if (!gamePlayer.destroyed && i2 == gamePlayer.attempt) {
                    gamePlayer.load(false);
                    return;
                }
                return;
            case 3:
                if (!gamePlayer.destroyed && i2 == gamePlayer.attempt) {
                    // Before loading, a game that should still wait for its start goes to
                    // waiting() instead.
                    if (gamePlayer.waitForStart()) {
                        gamePlayer.waiting();
                        return;
                    }
                    gamePlayer.say("Finding the best stream…");
                    gamePlayer.load(true);
                    return;
                }
                return;
            case 4:
                if (!gamePlayer.destroyed && i2 == gamePlayer.attempt) {
                    gamePlayer.load(true);
                    return;
                }
                return;
            default:
                // The capacity message is shown only while the player still waits for a decoder.
                if (!gamePlayer.destroyed && i2 == gamePlayer.attempt && gamePlayer.waitingForDecoder) {
                    gamePlayer.say("Not enough video capacity right now. Close another game to start this one.");
                    return;
                }
                return;
        }
    }
}
