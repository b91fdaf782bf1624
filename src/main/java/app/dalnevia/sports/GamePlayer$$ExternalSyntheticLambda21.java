/*
 * Runs one audition worker for one candidate in the background. It resolves the candidate, probes
 * it and checks that it is playable, then posts every result, success or failure, to the main
 * handler together with the audition's shared state. The int, long and boolean arrays are
 * single-element cells shared by all workers of one audition, so each main-thread callback updates
 * the same counters and flag.
 */
package app.dalnevia.sports;

import android.util.Log;

import java.util.HashMap;

public final /* synthetic */ class GamePlayer$$ExternalSyntheticLambda21 implements Runnable {
    public final /* synthetic */ GamePlayer f$0;
    public final /* synthetic */ Candidate f$1;
    public final /* synthetic */ int[] f$2;
    public final /* synthetic */ HashMap f$3;
    public final /* synthetic */ long[] f$4;
    public final /* synthetic */ GamePlayer.AuditionPick f$5;
    public final /* synthetic */ long f$6;
    public final /* synthetic */ long f$7;
    public final /* synthetic */ int f$8;
    public final /* synthetic */ boolean[] f$9;

    public /* synthetic */ GamePlayer$$ExternalSyntheticLambda21(GamePlayer gamePlayer, Candidate candidate, int[] iArr, HashMap hashMap, long[] jArr, GamePlayer.AuditionPick auditionPick, long j, long j2, int i, boolean[] zArr) {
        this.f$0 = gamePlayer;
        this.f$1 = candidate;
        this.f$2 = iArr;
        this.f$3 = hashMap;
        this.f$4 = jArr;
        this.f$5 = auditionPick;
        this.f$6 = j;
        this.f$7 = j2;
        this.f$8 = i;
        this.f$9 = zArr;
    }

    @Override
    public final void run() {
        GamePlayer gamePlayer = this.f$0;
        Candidate candidate = this.f$1;
        int[] iArr = this.f$2;
        HashMap hashMap = this.f$3;
        long[] jArr = this.f$4;
        GamePlayer.AuditionPick auditionPick = this.f$5;
        long j = this.f$6;
        long j2 = this.f$7;
        int i = this.f$8;
        boolean[] zArr = this.f$9;
        Resolver.Playable playable = null;
        String str;
        String probeFailure;
        Exception exc;
        try {
            // playable is set before probing, so a probe or playability failure still leaves it
            // non-null and its probeFailure can be reported. A failure inside resolve leaves it
            // null.
            playable = Resolver.resolve(candidate, gamePlayer.root, false);
            Resolver.probe(playable, true);
            Resolver.requirePlayable(playable);
            str = null;
            probeFailure = null;
            exc = null;
        } catch (Exception e) {
            probeFailure = playable == null ? null : playable.probeFailure;
            str = e.getMessage();
            Log.i("DalneviaPlayer", "no link from " + candidate.provider + ": " + str);
            exc = e;
            // The playable is cleared after any failure, so the main-thread callback gets null
            // exactly when some step threw.
            playable = null;
        }
        gamePlayer.main.post(new GamePlayer$$ExternalSyntheticLambda28(gamePlayer, candidate, iArr, exc, playable, hashMap, jArr, auditionPick, j, str, j2, probeFailure, i, zArr));
    }
}
