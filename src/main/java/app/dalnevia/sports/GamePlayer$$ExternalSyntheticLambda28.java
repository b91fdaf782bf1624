/*
 * Records one audition worker's result in the shared audition state on the main thread. It then
 * decides whether to run the pick now, hand the result to whatever waits for this candidate, or
 * keep it as a warm backup. All of this is skipped after destroy, including the warming removal.
 */
package app.dalnevia.sports;

import android.os.Handler;
import android.os.SystemClock;

import java.util.HashMap;

public final /* synthetic */ class GamePlayer$$ExternalSyntheticLambda28 implements Runnable {
    public final /* synthetic */ GamePlayer f$0;
    public final /* synthetic */ Candidate f$1;
    public final /* synthetic */ int[] f$2;
    public final /* synthetic */ Exception f$3;
    public final /* synthetic */ Resolver.Playable f$4;
    public final /* synthetic */ HashMap f$5;
    public final /* synthetic */ long[] f$6;
    public final /* synthetic */ GamePlayer.AuditionPick f$7;
    public final /* synthetic */ long f$8;
    public final /* synthetic */ String f$9;
    public final /* synthetic */ long f$10;
    public final /* synthetic */ String f$11;
    public final /* synthetic */ int f$12;
    public final /* synthetic */ boolean[] f$13;

    public /* synthetic */ GamePlayer$$ExternalSyntheticLambda28(GamePlayer gamePlayer, Candidate candidate, int[] iArr, Exception exc, Resolver.Playable playable, HashMap hashMap, long[] jArr, GamePlayer.AuditionPick auditionPick, long j, String str, long j2, String str2, int i, boolean[] zArr) {
        this.f$0 = gamePlayer;
        this.f$1 = candidate;
        this.f$2 = iArr;
        this.f$3 = exc;
        this.f$4 = playable;
        this.f$5 = hashMap;
        this.f$6 = jArr;
        this.f$7 = auditionPick;
        this.f$8 = j;
        this.f$9 = str;
        this.f$10 = j2;
        this.f$11 = str2;
        this.f$12 = i;
        this.f$13 = zArr;
    }

    @Override
    public final void run() {
        GamePlayer gamePlayer = this.f$0;
        if (!gamePlayer.destroyed) {
            gamePlayer.warming.remove(this.f$1.id());
            int[] iArr = this.f$2;
            // Counts finished workers, successful or not.
            iArr[0] = iArr[0] + 1;
            Exception exc = this.f$3;
            boolean z = exc instanceof Sniffer.Busy;
            Resolver.Playable playable = this.f$4;
            if (playable != null) {
                this.f$5.put(this.f$1, playable);
                long[] jArr = this.f$6;
                // The first success stamps jArr[0] and schedules the pick twice: 2600 ms later,
                // and the audition time plus 100 ms later. With an audition time of 6000 ms, that
                // is 2600 ms and 6100 ms after the first success. Later successes schedule nothing
                // more.
                if (jArr[0] == 0) {
                    jArr[0] = SystemClock.uptimeMillis();
                    Handler handler = gamePlayer.main;
                    handler.postDelayed(this.f$7, 2600);
                    handler.postDelayed(this.f$7, this.f$8 + 100);
                }
            } else if (!z) {
                gamePlayer.failedHere.add(this.f$1.id());
                // Health.failed is called only when nothing is waiting for this candidate.
                if (!gamePlayer.waitingFor(this.f$1)) {
                    Health.failed(this.f$1);
                }
                Telemetry.failure(this.f$1, gamePlayer.sport(), "resolve", this.f$9, SystemClock.uptimeMillis() - this.f$10, null, exc, gamePlayer.fields(this.f$1, false, this.f$11));
            }
            // While the audition's attempt is still current and the boolean cell is unset, every
            // finished worker runs the pick at once, so a decision can come before the scheduled
            // runs.
            if (this.f$12 == gamePlayer.attempt && !this.f$13[0]) {
                this.f$7.run();
            } else if (gamePlayer.waitingFor(this.f$1)) {
                gamePlayer.awaited(this.f$1, playable, !z);
            } else if (playable != null && !gamePlayer.warm.containsKey(this.f$1.id()) && this.f$1 != gamePlayer.current) {
                gamePlayer.warm.put(this.f$1.id(), playable);
                gamePlayer.sharper(this.f$1, playable);
            }
        }
    }
}
