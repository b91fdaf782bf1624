/*
 * Searches off the main thread, before a deadline, for a candidate whose stream is lighter than
 * the captured width, height and frame-rate limits. It reuses playables already resolved in the
 * map and resolves the rest. The first lighter one that passes requirePlayable is posted to the
 * main handler together with the deadline. If the list runs out, the deadline passes or the thread
 * is interrupted, it posts a task that shows the capacity message while the player still waits for
 * a decoder.
 */
package app.dalnevia.sports;

import android.os.Handler;
import android.os.SystemClock;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

public final /* synthetic */ class GamePlayer$$ExternalSyntheticLambda18 implements Runnable {
    public final /* synthetic */ GamePlayer f$0;
    public final /* synthetic */ ArrayList f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ HashMap f$3;
    public final /* synthetic */ ViewGroup f$4;
    public final /* synthetic */ int f$5;
    public final /* synthetic */ int f$6;
    public final /* synthetic */ float f$7;
    public final /* synthetic */ int f$8;

    public /* synthetic */ GamePlayer$$ExternalSyntheticLambda18(GamePlayer gamePlayer, ArrayList list, long j, HashMap hashMap, ViewGroup viewGroup, int i, int i2, float f, int i3) {
        this.f$0 = gamePlayer;
        this.f$1 = list;
        this.f$2 = j;
        this.f$3 = hashMap;
        this.f$4 = viewGroup;
        this.f$5 = i;
        this.f$6 = i2;
        this.f$7 = f;
        this.f$8 = i3;
    }

    @Override
    public final void run() {
        GamePlayer gamePlayer = this.f$0;
        ArrayList<Candidate> list = this.f$1;
        long j = this.f$2;
        HashMap hashMap = this.f$3;
        ViewGroup viewGroup = this.f$4;
        int i = this.f$5;
        int i2 = this.f$6;
        float f = this.f$7;
        int i3 = this.f$8;
        Handler handler = gamePlayer.main;
        for (Candidate candidate : list) {
            // This check runs before each candidate, so an interrupt or an expired deadline ends
            // the search at once; a deadline already in the past goes straight to the final post.
            if (Thread.currentThread().isInterrupted() || SystemClock.uptimeMillis() >= j) {
                break;
            }
            try {
                Resolver.Playable playable = (Resolver.Playable) hashMap.get(candidate.id());
                if (playable == null) {
                    playable = Resolver.resolve(candidate, viewGroup, false);
                }
                Resolver.Playable playable2 = playable;
                // Candidates that are not lighter are skipped without calling requirePlayable.
                if (GamePlayer.measuredLighter(playable2.width, playable2.height, playable2.fps, i, i2, f)) {
                    Resolver.requirePlayable(playable2);
                    // A second check after requirePlayable catches a deadline that expired
                    // meanwhile. The found stream is then dropped, and only the final
                    // capacity-message task is posted.
                    if (!Thread.currentThread().isInterrupted() && SystemClock.uptimeMillis() < j) {
                        handler.post(new GamePlayer$$ExternalSyntheticLambda5(gamePlayer, i3, j, playable2, candidate));
                        return;
                    }
                    break;
                }
            } catch (Exception e) {
                // Ordinary resolve or playability errors move on to the next candidate; only an
                // interrupt ends the loop.
                if (Thread.currentThread().isInterrupted() || (e instanceof InterruptedException)) {
                    break;
                }
            }
        }
        handler.post(new GamePlayer$$ExternalSyntheticLambda9(gamePlayer, i3, 5));
    }
}
