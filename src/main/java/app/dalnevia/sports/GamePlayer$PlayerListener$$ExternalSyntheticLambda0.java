/*
 * Runs main-thread retries posted from the player listener. Each is tagged with its attempt number
 * and ignored after destroy or once a newer attempt starts. Selector 0 calls prepare() on the
 * player again, but only if a current candidate exists. Any other selector first calls toLive()
 * and then prepare().
 */
package app.dalnevia.sports;

public final /* synthetic */ class GamePlayer$PlayerListener$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ GamePlayer.PlayerListener f$0;
    public final /* synthetic */ int f$1;

    public /* synthetic */ GamePlayer$PlayerListener$$ExternalSyntheticLambda0(GamePlayer.PlayerListener playerListener, int i, int i2) {
        this.$r8$classId = i2;
        this.f$0 = playerListener;
        this.f$1 = i;
    }

    @Override
    public final void run() {
        int i = this.$r8$classId;
        GamePlayer.PlayerListener playerListener = this.f$0;
        switch (i) {
            case 0:
                GamePlayer gamePlayer = playerListener.owner;
                if (!gamePlayer.destroyed && this.f$1 == gamePlayer.attempt && gamePlayer.current != null) {
                    gamePlayer.player.prepare();
                    return;
                }
                return;
            default:
                GamePlayer gamePlayer2 = playerListener.owner;
                if (!gamePlayer2.destroyed && this.f$1 == gamePlayer2.attempt) {
                    gamePlayer2.toLive();
                    gamePlayer2.player.prepare();
                    return;
                }
                return;
        }
    }
}
