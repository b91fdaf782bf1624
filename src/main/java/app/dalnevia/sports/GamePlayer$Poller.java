package app.dalnevia.sports;

/**
 * Reposts itself every 30 s until the game ends or the player is destroyed. The repost happens
 * before the work, so a failing refresh never stops polling. "ev:" games without a home team are
 * not refreshed. Golf refreshes on every 10th tick, i.e. every 5 minutes.
 */
public final class GamePlayer$Poller implements Runnable {
    public int ticks;
    public final GamePlayer owner;

    public GamePlayer$Poller(GamePlayer gamePlayer) {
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
            Catalog$Entry entry = gamePlayer.entry;
            if (entry != null) {
                Schedule$Game game = entry.game;
                if (game.home != null || !game.id.startsWith("ev:")) {
                    if ("golf".equals(gamePlayer.entry.game.group)) {
                        int i = this.ticks + 1;
                        this.ticks = i;
                        if (i % 10 != 0) {
                            return;
                        }
                    }
                    Schedule$Game game3 = gamePlayer.entry.game;
                    gamePlayer.behind(new GamePlayer$Poller$$ExternalSyntheticLambda0(this, game3, 0));
                }
            }
        }
    }
}
