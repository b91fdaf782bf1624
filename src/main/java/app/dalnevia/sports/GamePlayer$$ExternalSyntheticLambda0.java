/*
 * Resolves one candidate into a Resolver.Playable off the main thread, using the player's root
 * view and the captured flag, then returns the outcome to the main handler. On success it posts a
 * task that starts playback only if the player is alive and the captured attempt number still
 * equals gamePlayer.attempt. Any exception is logged with the provider, and a failure task is
 * posted carrying the exception, the candidate and the start time.
 */
package app.dalnevia.sports;

import android.os.Handler;
import android.util.Log;

public final /* synthetic */ class GamePlayer$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ GamePlayer f$0;
    public final /* synthetic */ Candidate f$1;
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ long f$4;

    public /* synthetic */ GamePlayer$$ExternalSyntheticLambda0(GamePlayer gamePlayer, Candidate candidate, boolean z, int i, long j) {
        this.f$0 = gamePlayer;
        this.f$1 = candidate;
        this.f$2 = z;
        this.f$3 = i;
        this.f$4 = j;
    }

    @Override
    public final void run() {
        GamePlayer gamePlayer = this.f$0;
        Candidate candidate = this.f$1;
        boolean z = this.f$2;
        int i = this.f$3;
        long j = this.f$4;
        Handler handler = gamePlayer.main;
        try {
            Resolver.Playable resolve = Resolver.resolve(candidate, gamePlayer.root, z);
            handler.post(new GamePlayer$$ExternalSyntheticLambda4(gamePlayer, i, resolve, 0));
        } catch (Exception e) {
            Log.i("DalneviaPlayer", "no link from " + candidate.provider + ": " + e.getMessage());
            // The start time goes with the failure so that its handler can report how long the
            // failed resolve took.
            handler.post(new GamePlayer$$ExternalSyntheticLambda5(gamePlayer, i, e, candidate, j));
        }
    }
}
