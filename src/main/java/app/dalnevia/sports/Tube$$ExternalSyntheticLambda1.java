package app.dalnevia.sports;

import java.util.function.Predicate;

/**
 * Predicate over a deadline: kind 5 takes a "missing until" time (elapsedRealtime) and is true once
 * it has passed.
 */
public final /* synthetic */ class Tube$$ExternalSyntheticLambda1 implements Predicate {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ long f$0;

    public /* synthetic */ Tube$$ExternalSyntheticLambda1(int i, long j) {
        this.$r8$classId = i;
        this.f$0 = j;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        switch (this.$r8$classId) {
            default:
                // A cool-off that ends at or before now is over.
                return ((Long) obj).longValue() <= this.f$0;
        }
    }
}
