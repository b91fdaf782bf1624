/*
 * Orders values in one of two ways, using the captured HashMap. Case 0 sorts Candidates by their
 * Double score, highest first. The default sorts group keys by clamped Sports rank, then by their
 * Integer count in the map, highest first.
 */
package app.dalnevia.sports;

import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

public final /* synthetic */ class Catalog$$ExternalSyntheticLambda27 implements Comparator {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ HashMap f$0;

    public /* synthetic */ Catalog$$ExternalSyntheticLambda27(HashMap hashMap, int i) {
        this.$r8$classId = i;
        this.f$0 = hashMap;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        int i;
        switch (this.$r8$classId) {
            case 0:
                Candidate candidate = (Candidate) obj;
                // obj2's score comes first, so higher scores sort earlier. A candidate with no
                // entry in the map throws NullPointerException when its value is unboxed.
                return Double.compare(((Double) this.f$0.get((Candidate) obj2)).doubleValue(), ((Double) this.f$0.get(candidate)).doubleValue());
            default:
                String str = (String) obj;
                String str2 = (String) obj2;
                ExecutorService executorService = MultiviewActivity.bg;

                Sports.Group group = Sports.get(str);
                Sports.Group group2 = Sports.get(str2);
                // Missing groups and ranks above 9 all collapse to 10 and tie with one another.
                // For example, ranks 3 and 12 give 3 - 10 = -7, so the rank-3 key sorts first.
                int i2 = group == null ? 10 : group.rank;
                if (i2 > 9) {
                    i2 = 10;
                }
                if (group2 != null) {
                    i = group2.rank;
                    if (i > 9) {
                        i = 10;
                    }
                } else {
                    i = 10;
                }
                if (i2 != i) {
                    return i2 - i;
                }
                // This is the tie-break on equal clamped rank, and a key absent from the map
                // counts as 0. For example, str with 5 and str2 with 2 gives 2 - 5 = -3, so str
                // sorts first.
                return (this.f$0.containsKey(str2) ? ((Integer) this.f$0.get(str2)).intValue() : 0) - (this.f$0.containsKey(str) ? ((Integer) this.f$0.get(str)).intValue() : 0);
        }
    }
}
