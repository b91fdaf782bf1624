/*
 * Maps an object to 1 when its id is absent from the captured collection and to 0 when present.
 * Cases 0 and 1 read a Sports.Group id against a HashSet, and the default reads a Candidate id
 * against HashMap keys.
 */
package app.dalnevia.sports;

import java.util.HashMap;
import java.util.HashSet;
import java.util.function.ToIntFunction;

public final /* synthetic */ class Catalog$$ExternalSyntheticLambda1 implements ToIntFunction {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ Catalog$$ExternalSyntheticLambda1(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // java.util.function.ToIntFunction
    public final int applyAsInt(Object obj) {
        String str;
        switch (this.$r8$classId) {
            // Cases 0 and 1 have identical bodies; both require f$0 to be a HashSet.
            case 0:
                str = ((Sports.Group) obj).id;
                return !((HashSet) this.f$0).contains(str) ? 1 : 0;
            case 1:
                str = ((Sports.Group) obj).id;
                return !((HashSet) this.f$0).contains(str) ? 1 : 0;
            default:
                // Here f$0 must be a HashMap, otherwise the cast throws ClassCastException.
                str = ((Candidate) obj).id();
                return !((HashMap) this.f$0).containsKey(str) ? 1 : 0;
        }
    }
}
