/*
 * Matches entries whose game is a RedZone game and live and whose streams list is empty. When the
 * captured flag is true, nothing matches.
 */
package app.dalnevia.sports;

import java.util.function.Predicate;

public final /* synthetic */ class Catalog$$ExternalSyntheticLambda40 implements Predicate {
    public final /* synthetic */ boolean f$0;

    public /* synthetic */ Catalog$$ExternalSyntheticLambda40(boolean z) {
        this.f$0 = z;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        Catalog.Entry entry = (Catalog.Entry) obj;
        return RedZone.is(entry.game) && entry.game.live() && entry.streams.isEmpty() && !this.f$0;
    }
}
