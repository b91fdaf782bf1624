/*
 * Ignores its input and returns Catalog.json of the captured entry. It is computed again on every
 * call, so a change to the entry shows up in later results.
 */
package app.dalnevia.sports;

import java.util.function.Function;

public final /* synthetic */ class Catalog$$ExternalSyntheticLambda56 implements Function {
    public final /* synthetic */ Catalog.Entry f$0;

    public /* synthetic */ Catalog$$ExternalSyntheticLambda56(Catalog.Entry entry) {
        this.f$0 = entry;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        return Catalog.json(this.f$0);
    }
}
