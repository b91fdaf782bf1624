/*
 * A two-argument function whose body is picked by $r8$classId: case 0 rebuilds a Catalog.Listing
 * from the second argument, and the default adds two Integers.
 */
package app.dalnevia.sports;

import java.util.function.BiFunction;

public final /* synthetic */ class Catalog$$ExternalSyntheticLambda16 implements BiFunction {
    public final /* synthetic */ int $r8$classId;

    public /* synthetic */ Catalog$$ExternalSyntheticLambda16(int i) {
        this.$r8$classId = i;
    }

    @Override // java.util.function.BiFunction
    public final Object apply(Object obj, Object obj2) {
        switch (this.$r8$classId) {
            case 0:
                Catalog.Listing listing = (Catalog.Listing) obj2;
                // The first argument is ignored; only the second listing's feeds carry over, and
                // the other fields take the fixed values 0L, 1L and 0.
                return new Catalog.Listing(0L, listing.feeds, 1L, 0);
            default:
                // Unboxing means a null Integer on either side throws NullPointerException.
                return Integer.valueOf(Integer.sum(((Integer) obj).intValue(), ((Integer) obj2).intValue()));
        }
    }
}
