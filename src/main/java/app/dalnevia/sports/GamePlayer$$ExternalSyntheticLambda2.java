/*
 * Fetches the game's stream candidates off the main thread and posts them to the main handler with
 * the captured attempt number. When the list comes back empty, it may refresh the day's listing
 * once and fetch again.
 */
package app.dalnevia.sports;

import android.os.SystemClock;

import java.util.ArrayList;

public final /* synthetic */ class GamePlayer$$ExternalSyntheticLambda2 implements Runnable {
    public final /* synthetic */ GamePlayer f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ int f$2;

    public /* synthetic */ GamePlayer$$ExternalSyntheticLambda2(GamePlayer gamePlayer, boolean z, int i) {
        this.f$0 = gamePlayer;
        this.f$1 = z;
        this.f$2 = i;
    }

    @Override
    public final void run() {
        GamePlayer gamePlayer = this.f$0;
        ArrayList streams = Catalog.streams(gamePlayer.gameId, this.f$1);
        if (streams.isEmpty()) {
            long uptimeMillis = SystemClock.uptimeMillis();
            // A refresh runs at most once per 5000 ms. It runs only while
            // Catalog.needsListingMatch is true and the current stamp() has not already been
            // marked unmatchable.
            if (uptimeMillis - gamePlayer.matchedAt >= 5000 && gamePlayer.stamp() != gamePlayer.unmatchable && Catalog.needsListingMatch(gamePlayer.gameId)) {
                gamePlayer.matchedAt = uptimeMillis;
                long stamp = gamePlayer.stamp();
                Catalog.day(0, null, false, null);
                // If Catalog.day(...) left stamp() unchanged, that stamp is marked unmatchable, so
                // later empty results skip the refresh until the stamp changes.
                if (gamePlayer.stamp() == stamp) {
                    gamePlayer.unmatchable = stamp;
                }
                streams = Catalog.streams(gamePlayer.gameId, false);
            }
        }
        gamePlayer.main.post(new GamePlayer$$ExternalSyntheticLambda6(gamePlayer, this.f$2, streams, 0));
    }
}
