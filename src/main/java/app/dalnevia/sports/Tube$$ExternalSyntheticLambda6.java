package app.dalnevia.sports;

import java.util.Map;
import java.util.concurrent.Future;
import java.util.function.Predicate;

/**
 * removeIf predicates: kind 6 drops DaddyLive routes that are no longer fresh (another control
 * serial, or older than the longest route life); kind 7 drops finished futures.
 */
public final /* synthetic */ class Tube$$ExternalSyntheticLambda6 implements Predicate {
    public final /* synthetic */ int $r8$classId;

    public /* synthetic */ Tube$$ExternalSyntheticLambda6(int i) {
        this.$r8$classId = i;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        switch (this.$r8$classId) {
            case 6:
                // 1800000 ms is the longest a route is ever taken as fresh.
                return !DaddyLive.fresh((DaddyLive.Route) ((Map.Entry) obj).getValue(), 1800000L);
            default:
                return ((Future) obj).isDone();
        }
    }
}
