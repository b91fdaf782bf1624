package app.dalnevia.sports;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Chooses among audition results once all have answered or enough time has passed. It may run
 * several times on the main thread; the decided flag lets only the first decisive run act.
 */
public final class GamePlayer$AuditionPick implements Runnable {
    public final ArrayList candidates;
    public final int[] answered;
    public final boolean[] decided;
    public final HashMap found;
    public final long[] firstAt;
    public final GamePlayer owner;
    public final int myAttempt;
    public final long waitMs;

    public GamePlayer$AuditionPick(GamePlayer gamePlayer, boolean[] zArr, int i, int[] iArr, ArrayList list, HashMap hashMap, long[] jArr, long j) {
        this.owner = gamePlayer;
        this.decided = zArr;
        this.myAttempt = i;
        this.answered = iArr;
        this.candidates = list;
        this.found = hashMap;
        this.firstAt = jArr;
        this.waitMs = j;
    }

    @Override
    public final void run() {
        boolean[] zArr = this.decided;
        if (!zArr[0]) {
            GamePlayer gamePlayer = this.owner;
            if (this.myAttempt == gamePlayer.attempt && !gamePlayer.destroyed) {
                // No results and everyone has answered: give up the audition and fall back to
                // next.
                boolean z = this.answered[0] >= this.candidates.size();
                HashMap hashMap = this.found;
                if (hashMap.isEmpty()) {
                    if (z) {
                        zArr[0] = true;
                        gamePlayer.next(false);
                        return;
                    }
                    return;
                }
                int i = 0;
                for (Resolver$Playable playable2 : (Collection<Resolver$Playable>) hashMap.values()) {
                    i = Math.max(i, playable2.height);
                }
                if (!z) {
                    long uptimeMillis = SystemClock.uptimeMillis() - this.firstAt[0];
                    long j = this.waitMs;
                    // With any 720p-or-taller result, 2.5 s after the first success is enough;
                    // otherwise waitMs. First success at t=1000 with 1080p decides at t=3500. With
                    // only 540p it waits until t=1000+waitMs.
                    if (uptimeMillis < ((long) (i >= 720 ? 2500 : j))) {
                        return;
                    }
                }
                zArr[0] = true;
                Candidate candidate = null;
                for (Candidate candidate2 : (ArrayList<Candidate>) this.candidates) {
                    Resolver$Playable playable3 = (Resolver$Playable) hashMap.get(candidate2);
                    // A later candidate displaces the leader only if its score is more than 1.0
                    // higher, so near ties keep the earlier list order.
                    if (playable3 != null && (candidate == null || playable3.score() > ((Resolver$Playable) hashMap.get(candidate)).score() + 1.0d)) {
                        candidate = candidate2;
                    }
                }
                // Runners-up go to the warm cache for fast switching.
                for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
                    if (entry.getKey() != candidate) {
                        gamePlayer.warm.put(((Candidate) entry.getKey()).id(), (Resolver$Playable) entry.getValue());
                    }
                }
                Log.i("DalneviaPlayer", "picked " + candidate.provider + " " + ((Resolver$Playable) hashMap.get(candidate)).height + "p " + (((Resolver$Playable) hashMap.get(candidate)).bitrate / 1000) + " kb/s of " + hashMap.size() + " found");
                // candidate is non-null here: found is not empty and its keys all come from
                // candidates.
                gamePlayer.begin(candidate);
                gamePlayer.retriedSame = false;
                gamePlayer.ui.changed();
                gamePlayer.start((Resolver$Playable) hashMap.get(candidate));
            }
        }
    }
}
