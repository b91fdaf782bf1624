/*
 * Tests a Candidate, returning true when it is a channel whose network is not unambiguous for the
 * game, or when its URL is in the captured set. Case 0 takes the game from a Catalog.Entry. The
 * default takes a Schedule.Game and first returns true for candidates that DaddyLive.unavailable
 * flags.
 */
package app.dalnevia.sports;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.Predicate;

public final /* synthetic */ class Catalog$$ExternalSyntheticLambda4 implements Predicate {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ ArrayList f$1;
    public final /* synthetic */ HashSet f$2;

    public /* synthetic */ Catalog$$ExternalSyntheticLambda4(Object obj, ArrayList arrayList, HashSet hashSet, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = arrayList;
        this.f$2 = hashSet;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        switch (this.$r8$classId) {
            case 0: {
                Catalog.Entry entry = (Catalog.Entry) this.f$0;
                ArrayList arrayList = this.f$1;
                HashSet hashSet = this.f$2;
                Candidate candidate = (Candidate) obj;
                // Only channel candidates get the network check, and channelName is preferred over
                // label when it is set.
                if (candidate.channel) {
                    String str = candidate.channelName != null ? candidate.channelName : candidate.label;
                    if (!Broadcasts.unambiguous(entry.game, Text.network(str), arrayList)) {
                        return true;
                    }
                }
                // Non-channel candidates, and channels that pass the check, are judged only by
                // whether their URL is already in the set.
                return hashSet.contains(candidate.url);
            }
            default: {
                Schedule.Game game = (Schedule.Game) this.f$0;
                ArrayList arrayList2 = this.f$1;
                HashSet hashSet2 = this.f$2;
                Candidate candidate2 = (Candidate) obj;
                // This check short-circuits, so an unavailable candidate never reaches the network
                // or URL checks.
                if (DaddyLive.unavailable(candidate2)) {
                    return true;
                }
                if (candidate2.channel) {
                    String str2 = candidate2.channelName != null ? candidate2.channelName : candidate2.label;
                    if (!Broadcasts.unambiguous(game, Text.network(str2), arrayList2)) {
                        return true;
                    }
                }
                return hashSet2.contains(candidate2.url);
            }
        }
    }
}
