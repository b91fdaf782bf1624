/*
 * Handles a fetched candidate list on the main thread; $r8$classId picks the work. Selector 0
 * updates the catalog entry and the game state. It then ends the game, waits for the start, plays
 * the next candidate, or starts a parallel audition of up to three candidates; with no streams it
 * retries and reports a stranded game once. Any other selector only swaps in a refreshed list
 * while keeping the current candidate object. Both act only while the player is alive and the
 * captured attempt is still current, so the results of older loads are discarded.
 */
package app.dalnevia.sports;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public final /* synthetic */ class GamePlayer$$ExternalSyntheticLambda6 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ GamePlayer f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ ArrayList f$2;

    public /* synthetic */ GamePlayer$$ExternalSyntheticLambda6(GamePlayer gamePlayer, int i, ArrayList arrayList, int i2) {
        this.$r8$classId = i2;
        this.f$0 = gamePlayer;
        this.f$1 = i;
        this.f$2 = arrayList;
    }

    @Override
    public final void run() {
        int i2 = this.$r8$classId;
        GamePlayer gamePlayer = this.f$0;
        ArrayList arrayList = this.f$2;
        switch (i2) {
            case 0:
                if (!gamePlayer.destroyed && this.f$1 == gamePlayer.attempt) {
                    Catalog.Entry find = Catalog.find(gamePlayer.gameId);
                    if (find != null) {
                        Catalog.Entry entry2 = gamePlayer.entry;
                        // A newly found entry replaces the old one unless the old entry's game is
                        // already over, in which case the finished entry is kept.
                        if (!(find == entry2 || (entry2 != null && entry2.game.over()))) {
                            gamePlayer.entry = find;
                            gamePlayer.ui.info();
                        }
                    }
                    if (find != null) {
                        gamePlayer.missingSince = 0;
                    } else if (gamePlayer.entry == null || !gamePlayer.entry.game.live() || !gamePlayer.gameId.startsWith("ev:")) {
                        gamePlayer.missingSince = 0;
                    } else {
                        if (gamePlayer.missingSince == 0) {
                            gamePlayer.missingSince = SystemClock.uptimeMillis();
                        } else if (SystemClock.uptimeMillis() - gamePlayer.missingSince > 20 * 60 * 1000) {
                            gamePlayer.entry.game.state = "post";
                        }
                    }
                    if (gamePlayer.entry != null && gamePlayer.entry.game.over()) {
                        gamePlayer.over();
                        return;
                    }
                    gamePlayer.list = arrayList;
                    if (gamePlayer.waitForStart()) {
                        gamePlayer.waiting();
                    } else if (!arrayList.isEmpty()) {
                        gamePlayer.waitingForListingsAt = 0;
                        // An audition runs only when audition is on, nothing has been picked and
                        // no switch has happened; otherwise next(false) continues normally.
                        if (!gamePlayer.audition || gamePlayer.pickedId != null || gamePlayer.switched) {
                            gamePlayer.next(false);
                            return;
                        }
                        ArrayList<Candidate> arrayList2 = new ArrayList<>();
                        HashSet hashSet = new HashSet();
                        List<Candidate> automaticChoices = gamePlayer.automaticChoices();
                        for (Candidate candidate : automaticChoices) {
                            if (arrayList2.size() >= 3) {
                                break;
                            }
                            // The first pass takes at most one candidate per provider, skipping
                            // dead, recently failed, failed-here and warming ones. A provider is
                            // claimed in hashSet only after every other test passes, because the
                            // && chain stops early.
                            if (gamePlayer.fits(candidate) && !gamePlayer.failedHere.contains(candidate.id()) && !gamePlayer.warming.contains(candidate.id()) && !Verifier.dead(candidate) && !Health.recentlyFailed(candidate) && hashSet.add(candidate.provider)) {
                                arrayList2.add(candidate);
                            }
                        }
                        for (Candidate candidate2 : automaticChoices) {
                            if (arrayList2.size() >= 3) {
                                break;
                            }
                            // The second pass tops the list up to three from any other fitting
                            // candidates. Repeated providers and dead or recently failed ones are
                            // now allowed, but failed-here and warming ones are still skipped.
                            if (gamePlayer.fits(candidate2) && !gamePlayer.failedHere.contains(candidate2.id()) && !gamePlayer.warming.contains(candidate2.id()) && !arrayList2.contains(candidate2)) {
                                arrayList2.add(candidate2);
                            }
                        }
                        // With fewer than two choices there is nothing to compare, so normal play
                        // continues.
                        if (arrayList2.size() < 2) {
                            gamePlayer.next(false);
                            return;
                        }
                        // The new attempt number invalidates tasks of the previous attempt. Every
                        // worker and the AuditionPick share it, together with the result map, the
                        // counters and the flag.
                        int i4 = gamePlayer.attempt + 1;
                        gamePlayer.attempt = i4;
                        long tune = Control.tune("auditionMs", 6000, 2500, 20000);
                        HashMap hashMap = new HashMap();
                        int[] iArr = {0};
                        long[] jArr = {0};
                        boolean[] zArr = new boolean[1];
                        GamePlayer.AuditionPick auditionPick = new GamePlayer.AuditionPick(gamePlayer, zArr, i4, iArr, arrayList2, hashMap, jArr, tune);
                        for (Candidate candidate3 : arrayList2) {
                            // Each candidate is marked warming before its worker starts; the
                            // worker's main-thread callback removes the mark.
                            gamePlayer.warming.add(candidate3.id());
                            long uptimeMillis = SystemClock.uptimeMillis();
                            gamePlayer.behind(new GamePlayer$$ExternalSyntheticLambda21(gamePlayer, candidate3, iArr, hashMap, jArr, auditionPick, tune, uptimeMillis, i4, zArr));
                        }
                        return;
                    } else {
                        long uptimeMillis = SystemClock.uptimeMillis();
                        // The first empty result stamps the time and later empty results keep it,
                        // so the 20-second window counts from the first empty result.
                        if (gamePlayer.waitingForListingsAt == 0) {
                            gamePlayer.waitingForListingsAt = uptimeMillis;
                        }
                        // Within 20000 ms, while the catalog is still loading or a listing match
                        // may still help, it retries load(false) every 1000 ms with the same
                        // attempt number.
                        if ((uptimeMillis - gamePlayer.waitingForListingsAt < 20000 && (Catalog.stillLoading() || (gamePlayer.stamp() != gamePlayer.unmatchable && Catalog.needsListingMatch(gamePlayer.gameId))))) {
                            gamePlayer.say("Checking sources for this game…");
                            gamePlayer.main.postDelayed(new GamePlayer$$ExternalSyntheticLambda9(gamePlayer, this.f$1, 2), (long) 1000);
                            return;
                        }
                        Telemetry.count("play.nostreams");
                        gamePlayer.idle = true;
                        Control.soon();
                        long currentTimeMillis = System.currentTimeMillis();
                        // The stranded report is sent at most once per player. It is sent only
                        // when there is no entry, or when the game starts no later than five
                        // minutes (300,000 ms) from now.
                        if (!gamePlayer.toldStranded && (gamePlayer.entry == null || gamePlayer.entry.game.start <= 300000 + currentTimeMillis)) {
                            gamePlayer.toldStranded = true;
                            String sport = gamePlayer.sport();
                            int size = gamePlayer.failedHere.size();
                            Schedule.Game game = gamePlayer.entry == null ? null : gamePlayer.entry.game;
                            List<Candidate> list = gamePlayer.list;
                            JSONObject listingDiagnostics = Catalog.listingDiagnostics();
                            int i5 = 0;
                            if (gamePlayer.entry != null) {
                                Schedule.Game game2 = gamePlayer.entry.game;
                                Sports.Group group = Sports.get(game2.group);
                                if (group != null) {
                                    for (Candidate.Feed feed : (ArrayList<Candidate.Feed>) Catalog.currentFeeds()) {
                                        // nearFeeds counts feeds that are not channel lists and
                                        // start within 30 minutes (1,800,000 ms) of the game.
                                        // Feeds match by sport for team groups and by event id
                                        // otherwise.
                                        if (!feed.channelList && Math.abs(feed.start - game2.start) <= 1800000) {
                                            if (group.teams) {
                                                feed.sort();
                                                if (group.sport.equals(feed.sport)) {
                                                    i5++;
                                                }
                                            } else {
                                                feed.sort();
                                                if (group.id.equals(feed.event)) {
                                                    i5++;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            Control.soon();
                            if (Telemetry.on()) {
                                JSONObject of = Qr.of("type", "stranded", "at", Long.valueOf(System.currentTimeMillis()), "sport", sport, "failed", Integer.valueOf(size));
                                String gameId = gamePlayer.gameId;
                                // The gameId is added only when it matches the pattern; for
                                // example "ev:12345" is included, and any other id is left out.
                                if (gameId != null && gameId.matches("[a-z0-9_-]{1,24}:[0-9]{1,24}")) {
                                    Qr.put(of, "gameId", gameId);
                                }
                                Qr.put(of, "entryPresent", game != null);
                                if (game != null) {
                                    Qr.put(of, "gameState", game.state);
                                    Qr.put(of, "gameStart", game.start);
                                    Qr.put(of, "nearFeeds", i5);
                                }
                                int size2 = list == null ? 0 : list.size();
                                JSONObject jSONObject = new JSONObject();
                                if (list != null) {
                                    int sampled = 0;
                                    for (Candidate candidate4 : list) {
                                        // Only the first 100 candidates are examined. For example,
                                        // providers "a", "a" and "b" give {"a":2,"b":1}, and a
                                        // provider name that does not match the pattern is not
                                        // counted.
                                        if (++sampled > 100) {
                                            break;
                                        }
                                        String str = candidate4.provider;
                                        if (str != null && str.matches("[a-z0-9_-]{1,32}")) {
                                            Qr.put(jSONObject, str, jSONObject.optInt(str) + 1);
                                        }
                                    }
                                }
                                Qr.put(of, "candidateCount", size2);
                                Qr.put(of, "candidateProviders", jSONObject);
                                // candidateCount is the full list size, and
                                // candidateProvidersSampled is the number actually examined, at
                                // most 100.
                                Qr.put(of, "candidateProvidersSampled", Math.min(100, size2));
                                Qr.put(of, "sourceStates", listingDiagnostics);
                                Telemetry.run(new Telemetry$$ExternalSyntheticLambda2(of, 3));
                            }
                        }
                        // The message follows the same five-minute rule: a game that starts later
                        // gets the not-started text.
                        if (gamePlayer.entry == null || gamePlayer.entry.game.start <= currentTimeMillis + 300000) {
                            gamePlayer.say("No streams for this game yet. Checking again in a moment.");
                        } else {
                            gamePlayer.say("This game hasn't started yet. Streams usually open a few minutes before it does.");
                        }
                        int i6 = gamePlayer.attempt;
                        // The retry carries the current attempt, so it runs load(true) only if no
                        // newer attempt began in the meantime.
                        gamePlayer.main.postDelayed(new GamePlayer$$ExternalSyntheticLambda9(gamePlayer, i6, 4), Control.tune("retryMs", 20000, 5000, 300000));
                        return;
                    }
                }
                return;
            default:
                // An empty refresh leaves the old list in place.
                if (!gamePlayer.destroyed && this.f$1 == gamePlayer.attempt && !arrayList.isEmpty()) {
                    for (int i7 = 0; i7 < arrayList.size(); i7++) {
                        // Entries with the current candidate's id are replaced by the current
                        // object itself, because other callbacks compare candidates with ==
                        // against current.
                        if (gamePlayer.current != null && ((Candidate) arrayList.get(i7)).id().equals(gamePlayer.current.id())) {
                            arrayList.set(i7, gamePlayer.current);
                        }
                    }
                    gamePlayer.list = arrayList;
                    return;
                }
                return;
        }
    }
}
