/*
 * Holds three callbacks selected by $r8$classId. Selector 0 finishes a background warm-up resolve
 * on the main thread, selector 1 checks whether a session handoff produced the needed key, and
 * selector 2 lets one of several racing resolvers publish its result. Selectors 0 and 1 come from
 * the first constructor. Selector 2 comes only from the second constructor, which puts two
 * AtomicReferences, a detail string and a CountDownLatch into the shared Object fields, next to a
 * log label and a start time.
 */
package app.dalnevia.sports;

import android.os.SystemClock;
import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final /* synthetic */ class GamePlayer$$ExternalSyntheticLambda14 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;
    public final /* synthetic */ Object f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ long f$5;

    public /* synthetic */ GamePlayer$$ExternalSyntheticLambda14(GamePlayer gamePlayer, Candidate candidate, Object obj, Serializable serializable, String str, long j, int i) {
        this.$r8$classId = i;
        this.f$0 = gamePlayer;
        this.f$1 = candidate;
        this.f$2 = obj;
        this.f$3 = serializable;
        this.f$4 = str;
        this.f$5 = j;
    }

    public /* synthetic */ GamePlayer$$ExternalSyntheticLambda14(AtomicReference atomicReference, AtomicReference atomicReference2, String str, long j, String str2, CountDownLatch countDownLatch) {
        this.$r8$classId = 2;
        this.f$0 = atomicReference;
        this.f$1 = atomicReference2;
        this.f$4 = str;
        this.f$5 = j;
        this.f$2 = str2;
        this.f$3 = countDownLatch;
    }

    @Override
    public final void run() {
        int i = this.$r8$classId;
        long j = this.f$5;
        Object obj = this.f$2;
        Object obj2 = this.f$1;
        String str = this.f$4;
        Object obj3 = this.f$3;
        Object obj4 = this.f$0;
        switch (i) {
            case 1:
                GamePlayer gamePlayer = (GamePlayer) obj4;
                Candidate candidate = (Candidate) obj2;
                CleanSource.Factory factory = (CleanSource.Factory) obj;
                HashMap hashMap = (HashMap) obj3;
                long j2 = j;
                // The handoff result is applied only if the player is alive and both the candidate
                // and the network factory are still the current ones; otherwise it is dropped with
                // no count or retry.
                if (!gamePlayer.destroyed && candidate == gamePlayer.current && factory == gamePlayer.network) {
                    // A null map and a map without the key str both count as a miss.
                    if (hashMap == null || !hashMap.containsKey(str)) {
                        Telemetry.count("handoff.miss." + candidate.provider);
                        int i2 = gamePlayer.handOffMisses + 1;
                        gamePlayer.handOffMisses = i2;
                        // Misses allow a single delayed retry. The first miss makes handOffMisses
                        // 1 and posts another try 25000 ms later; the second makes it 2 and stops.
                        // A success below resets the count to 0.
                        if (i2 < 2) {
                            gamePlayer.main.postDelayed(new Ui$$ExternalSyntheticLambda1(gamePlayer, candidate, factory, 12), 25000);
                            return;
                        }
                        return;
                    }
                    // On success the map becomes the factory's session, and sessionAt takes the
                    // time captured when this task was built.
                    factory.session = hashMap;
                    gamePlayer.sessionAt = j2;
                    gamePlayer.handingOff = false;
                    gamePlayer.handOffMisses = 0;
                    Telemetry.count("handoff.ok." + candidate.provider);
                    return;
                }
                return;
            case 2:
                AtomicReference atomicReference = (AtomicReference) obj4;
                AtomicReference atomicReference2 = (AtomicReference) obj2;
                long j3 = j;
                String str3 = (String) obj;
                CountDownLatch countDownLatch = (CountDownLatch) obj3;
                // The value to publish comes from the second reference; the first reference is the
                // shared slot that the first finisher fills.
                Resolver.Playable playable = (Resolver.Playable) atomicReference2.get();
                do {
                    // compareAndSet from null lets only a racer that finds the slot empty publish.
                    // That winner logs the elapsed time and counts the latch down so a waiter can
                    // proceed. A racer whose swap failed sees a non-null slot and leaves; it loops
                    // only if the slot reads empty again.
                    if (atomicReference.compareAndSet(null, playable)) {
                        Log.i("DalneviaSniffer", str + " (one picture only) in " + (SystemClock.uptimeMillis() - j3) + " ms: " + str3);
                        countDownLatch.countDown();
                        return;
                    }
                } while (atomicReference.get() == null);
                return;
            default:
                GamePlayer gamePlayer2 = (GamePlayer) obj4;
                Candidate candidate2 = (Candidate) obj2;
                long j4 = j;
                // The elapsed time is measured from the start time captured when the warm-up
                // began, and feeds the failure report below.
                long uptimeMillis = SystemClock.uptimeMillis() - j4;
                // The id leaves warming before the destroyed check, so a finished candidate does
                // not stay marked as warming even after destroy.
                gamePlayer2.warming.remove(candidate2.id());
                if (!gamePlayer2.destroyed) {
                    Exception exc = (Exception) obj3;
                    if (exc == null) {
                        Resolver.Playable playable2 = (Resolver.Playable) obj;
                        // When awaited(candidate, playable, true) returns false, the playable is
                        // cached in warm under the candidate id and passed to sharper(). When it
                        // returns true, nothing more is done here.
                        if (!gamePlayer2.awaited(candidate2, playable2, true)) {
                            gamePlayer2.warm.put(candidate2.id(), playable2);
                            gamePlayer2.sharper(candidate2, playable2);
                            return;
                        }
                        return;
                    }
                    // Busy and Interrupted do not mark the candidate as failed and send no
                    // telemetry. Busy only raises pageMisses, and if something is waiting for this
                    // candidate, the current candidate is played again with false.
                    if ((exc instanceof Sniffer.Busy) || (exc instanceof Sniffer.Interrupted)) {
                        if (exc instanceof Sniffer.Busy) {
                            gamePlayer2.pageMisses++;
                        }
                        if (gamePlayer2.waitingFor(candidate2)) {
                            gamePlayer2.play(gamePlayer2.current, false);
                            return;
                        }
                        return;
                    }
                    // Any other exception marks the candidate failed for this player and adds a
                    // page miss when Resolver.needsPage says so. It then reports a "backup"
                    // failure with the elapsed time and fields, and calls awaited with a null
                    // playable.
                    gamePlayer2.failedHere.add(candidate2.id());
                    if (Resolver.needsPage(candidate2)) {
                        gamePlayer2.pageMisses++;
                    }
                    Telemetry.failure(candidate2, gamePlayer2.sport(), "backup", exc.getMessage(), uptimeMillis, null, exc, gamePlayer2.fields(candidate2, false, str));
                    gamePlayer2.awaited(candidate2, null, true);
                    return;
                }
                return;
        }
    }
}
