/*
 * Gives 1 for an entry whose game is live with no streams and 0 otherwise; a true captured flag
 * forces 0. For example, flag false, live, no streams gives 1.
 */
package app.dalnevia.sports;

import java.util.function.ToIntFunction;

public final /* synthetic */ class Catalog$$ExternalSyntheticLambda41 implements ToIntFunction {
    public final /* synthetic */ boolean f$0;

    public /* synthetic */ Catalog$$ExternalSyntheticLambda41(boolean z) {
        this.f$0 = z;
    }

    @Override // java.util.function.ToIntFunction
    public final int applyAsInt(Object obj) {
        Catalog.Entry entry = (Catalog.Entry) obj;
        return (this.f$0 || !entry.game.live() || !entry.streams.isEmpty()) ? 0 : 1;
    }
}
